/*
 * HTML document that adds a document URL, parsed from "documentURL" after the base attributes are
 * set. Its type and its file extension are both "html".
 */
package com.zalnolin.touchpoint.model.documents;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;

import org.json.JSONObject;

public class TPHTMLDocument extends TPDocument {

    private Uri documentURL;

    public Uri documentURL() {
        return this.documentURL;
    }

    public String documentTypeDescription() {
        return FMSApplication.getInstance().getString(R.string.touchpoint_document_type_description_html);
    }

    @Override
    public void setAttributesFromJSONObject(JSONObject object, JSONObject filesizes) {
        super.setAttributesFromJSONObject(object, filesizes);
        try {
            // A missing key throws here; the failure is logged and the URL keeps its previous
            // value, which is null on first load.
            this.documentURL = Uri.parse(object.getString("documentURL"));
        } catch (Exception e) {
            Log.d(FMSApplication.APP_LOG_TAG, "TPHTMLDocument " + identifier() + " has invalid documentURL");
        }
    }

    @Override
    public String documentType() {
        return "html";
    }

    public String fileExtension() {
        return "html";
    }

}
