/*
 * Video document that adds a streaming URL, parsed after the base attributes. Its type is "video",
 * while its file extension is "m4v".
 */
package com.zalnolin.touchpoint.model.documents;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;

import org.json.JSONObject;

public class TPVideoDocument extends TPDocument {

    public String documentTypeDescription() {
        return FMSApplication.getInstance().getString(R.string.touchpoint_document_type_description_video);
    }

    private Uri streamingURL;
    public Uri streamingURL() {
        return streamingURL;
    }

    @Override
    public void setAttributesFromJSONObject(JSONObject object, JSONObject filesizes) {
        super.setAttributesFromJSONObject(object, filesizes);
        try {
            // A missing key throws here; the failure is logged and the field keeps its previous
            // value, which is null on first load.
            streamingURL = Uri.parse(object.getString("streamingURL"));
        } catch (Exception e) {
            Log.d(FMSApplication.APP_LOG_TAG, "TPVideoDocument " + identifier() + " has invalid streamingURL");
        }
    }

    @Override
    public String documentType() {
        return "video";
    }

    public String fileExtension() {
        return "m4v";
    }
}
