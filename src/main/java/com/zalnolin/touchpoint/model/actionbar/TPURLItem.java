/*
 * Builds a toolbar entry from configuration JSON: a label, a target URL and a base64 icon. The
 * icon is decoded into a PNG in the cache directory, and the text and image views are filled by
 * overriding toTextView and toImageView. Clicking the entry opens the URL with ACTION_VIEW.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.TPLibrary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import com.migcomponents.migbase64.Base64;

import org.json.JSONObject;

public class TPURLItem extends TPActionBarItem implements View.OnClickListener {

    private static final String kURL = "url";
    private static final String kIcon = "icon";
    private static final String kLabel = "label";

    private String iconPath;
    private String title;
    private String url;

    /**
     * 0 means no string resource: the title comes from the JSON label and is set through
     * toTextView.
     */
    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public String itemType() {
        return "url";
    }

    @Override
    public int getIcon() {
        return 0;
    }

    /**
     * Fields are filled in order, so if an exception is thrown, the values read before it stay set
     * and the rest stay null.
     */
    @Override
    public void fillSpecificKeys(JSONObject obj, JSONObject assetSizes, TPLibrary library) {
        try {
            title = obj.getString(kLabel);
            url = obj.getString(kURL);

            // decode the image from the json object
            String imageData = obj.getString(kIcon);
            // The file name is the icon string's hashCode as eight hex digits, for example 255
            // gives 000000ff.png and -1 gives ffffffff.png. The same icon data therefore maps to
            // the same cached file.
            String filename = String.format("%08x.png", imageData.hashCode());
            File png = new File(FMSFile.fileForCaches(), filename);
            iconPath = png.getPath();
            // An existing file is reused instead of decoding again. Two different icons with the
            // same hash would share one file.
            if (!png.exists()) {
                FMSFile.copyStream(new ByteArrayInputStream(Base64.decode(imageData)), new FileOutputStream(png));
            }
        } catch(Exception e) {
        }

    }

    @Override
    public void toTextView(FMSTextView textView) {
        textView.setText(title);
    }

    @Override
    public void toImageView(ImageView imageView) {
        // The icon is tinted with the primary colour, regardless of the colours in the PNG.
        imageView.setImageDrawable(new BitmapDrawable(FMSApplication.getInstance().getResources(), iconPath));
        imageView.setColorFilter(FMSApplication.getInstance().getResources().getColor(R.color.tpPrimaryColor));
    }

    @Override
    public void onClick(View view) {
        Context ctx = view.getContext();
        if (ctx instanceof TPMainActivity) {
            TPMainActivity activity = (TPMainActivity) ctx;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        }
    }
}
