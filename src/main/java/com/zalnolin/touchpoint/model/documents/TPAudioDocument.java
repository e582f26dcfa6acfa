/*
 * Audio document that adds a streaming URL to the base attributes and points its local URL at the
 * downloaded "document" asset.
 */
package com.zalnolin.touchpoint.model.documents;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;

import org.json.JSONObject;

public class TPAudioDocument extends TPDocument {

    private Uri streamingURL;
    public Uri streamingURL() {
        return streamingURL;
    }

    public String documentTypeDescription() {
        return FMSApplication.getInstance().getString(R.string.touchpoint_document_type_description_audio);
    }

    @Override
    public void setAttributesFromJSONObject(JSONObject object, JSONObject filesizes) {
        super.setAttributesFromJSONObject(object, filesizes);
        try {
            // Parsed after the base attributes. A missing key throws, is logged, and leaves the
            // field unchanged, which is null on first load.
            streamingURL = Uri.parse(object.getString("streamingURL"));
        } catch (Exception e) {
            Log.d(FMSApplication.APP_LOG_TAG, "TPAudioDocument " + identifier() + " has invalid streamingURL");
        }
    }

    @Override
    public String documentType() {
        return "audio";
    }

    public String fileExtension() {
        return "audio";
    }

    /**
     * Uses the local URL of the "document" asset instead of the base class's null.
     */
    @Override
    public Uri localDocumentURL() {
        return content().localURL();
    }
}
