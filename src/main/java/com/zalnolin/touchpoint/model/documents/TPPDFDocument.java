/*
 * PDF document type whose type string and file extension are both "pdf", with a localized
 * description from a string resource.
 */
package com.zalnolin.touchpoint.model.documents;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;

public class TPPDFDocument extends TPDocument {

    public String documentTypeDescription() {
        return FMSApplication.getInstance().getString(R.string.touchpoint_document_type_description_pdf);
    }

    @Override
    public String documentType() {
        return "pdf";
    }

    public String fileExtension() {
        return "pdf";
    }
}
