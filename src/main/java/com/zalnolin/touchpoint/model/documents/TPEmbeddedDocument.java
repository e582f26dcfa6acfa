/*
 * Embedded document type, built by the factory for docType "document". It reports "document" as
 * its type and takes its description from a string resource.
 */
package com.zalnolin.touchpoint.model.documents;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;

public class TPEmbeddedDocument extends TPDocument {

    public String documentTypeDescription() {
        return FMSApplication.getInstance().getString(R.string.touchpoint_document_type_description_embedded);
    }

    @Override
    public String documentType() {
        return "document";
    }
}
