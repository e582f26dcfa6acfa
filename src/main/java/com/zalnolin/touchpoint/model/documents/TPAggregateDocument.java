/*
 * Aggregate document type. Its localized description comes from a string resource, and both its
 * type string and its file extension are "aggregate", the same key the factory maps to this class.
 */
package com.zalnolin.touchpoint.model.documents;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;

public class TPAggregateDocument extends TPDocument {

    public String documentTypeDescription() {
        return FMSApplication.getInstance().getString(R.string.touchpoint_document_type_description_aggregate);
    }

    @Override
    public String documentType() {
        return "aggregate";
    }

    public String fileExtension() {
        return "aggregate";
    }
}
