/*
 * Image document type, built by the factory for docType "image". Its type string is
 * "image-document" and its file extension is "image", so the two differ from each other and from
 * the factory key.
 */
package com.zalnolin.touchpoint.model.documents;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;

public class TPImageDocument extends TPDocument {

    public String documentTypeDescription() {
        return FMSApplication.getInstance().getString(R.string.touchpoint_document_type_description_image);
    }

    @Override
    public String documentType() {
        return "image-document";
    }

    public String fileExtension() {
        return "image";
    }
}
