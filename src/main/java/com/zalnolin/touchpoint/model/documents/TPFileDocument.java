/*
 * File document type, built by the factory for docType "file". It reports "file" as its type and
 * takes its description from a string resource.
 */
package com.zalnolin.touchpoint.model.documents;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;

public class TPFileDocument extends TPDocument {

    public String documentTypeDescription() {
        return FMSApplication.getInstance().getString(R.string.touchpoint_document_type_description_file);
    }

    @Override
    public String documentType() {
        return "file";
    }
}
