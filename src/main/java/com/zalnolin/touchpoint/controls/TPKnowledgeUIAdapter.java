/*
 * Supplies list rows for a knowledge screen: an optional preamble row first, then one styled
 * button row per entry in indexNodes. getView chooses a layout for each row: a preamble image or
 * text row, an image button with an optional status mask overlay, or a text button with an
 * optional thumbnail. The constructor leaves indexNodes and the preamble fields unset, so a
 * subclass must fill them before the list asks for a count. Each asset setter decodes the local
 * file when the asset is downloaded; otherwise it starts a download whose callback reruns the same
 * setter on the UI thread against the same view. Taps on any button row pass that row's node to
 * the listener.
 */
package com.zalnolin.touchpoint.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.TPKnowledgeUIItemClickedListener;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.TPKnowledgeUIButtonStyle;
import com.zalnolin.touchpoint.model.TPLibrary;

public class TPKnowledgeUIAdapter extends BaseAdapter implements ListAdapter {
    protected final TPMainActivity activity;
    protected final LayoutInflater layoutInflater;

    protected String preamble;
    protected TPAsset preambleAsset;
    protected TPIndexNode[] indexNodes;
    protected TPKnowledgeUIItemClickedListener listener;

    protected TPLibrary library;
    /**
     * Width in pixels given to background-image buttons: the screen width minus the 20dp edge
     * margin. For example, if dpToPx returns 60 on a 1080-pixel-wide screen, cellWidth is 1020.
     */
    protected double cellWidth;

    protected TPKnowledgeUIAdapter(TPMainActivity activity, TPKnowledgeUIItemClickedListener listener, TPLibrary library) {
        this.activity = activity;
        this.listener = listener;
        this.library = library;
        layoutInflater = LayoutInflater.from(activity);

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int edgeMargins = FMSDevice.dpToPx(activity, 20);
        cellWidth = (displayMetrics.widthPixels - edgeMargins);
    }

    /**
     * A preamble row exists when an image asset is set or the text is non-empty. When both are
     * set, getView shows the image.
     */
    private boolean hasPreamble() {
        return (preambleAsset != null) || !TextUtils.isEmpty(preamble);
    }

    @Override
    public int getCount() {
        // Adds one row for the preamble on top of the nodes. For example, 3 nodes plus a preamble
        // give a count of 4.
        int result = indexNodes.length;
        if (hasPreamble()) {
            result++;
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed through getItem or getItemId. getView reads indexNodes directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a fresh row.
        View v;
        if (position == 0 && hasPreamble()) {
            if (this.preambleAsset != null) {
                LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.tp_kui_image_preamble_row, parent, false);
                v = row;

                ImageView preamble = (ImageView) row.findViewById(R.id.preamble);
                setPreambleAsset(preambleAsset, preamble);
            }
            else {
                LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.tp_kui_preamble_row, parent, false);
                v = row;

                FMSTextView preamble = (FMSTextView) row.findViewById(R.id.preamble);
                preamble.setText(this.preamble);
            }
        }
        else {
            // Shifts the list position so it indexes indexNodes. With a preamble, list position 1
            // becomes node 0. From here on, position means the node index.
            if (hasPreamble()) {
                position--;
            }

            TPIndexNode indexNode = indexNodes[position];
            TPKnowledgeUIButtonStyle buttonStyle = indexNode.getButtonStyle();

            GradientDrawable gradientDrawable = null;
            // The gradient is built only when the style has no background image. Both branches
            // below then test gradientDrawable != null to choose between the gradient and the
            // bitmap background.
            if (buttonStyle.getBackgroundImageAsset() == null) {
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonStyle.getBackgroundColor());
                gradientDrawable.setCornerRadius(buttonStyle.getRadius());
                gradientDrawable.setStroke(buttonStyle.getBorderWidth(), buttonStyle.getBorderColor());
            }

            TPAsset imageAsset = buttonStyle.getImageAsset();
            View button;
            if (imageAsset != null) {
                // Order matters. Unavailable beats completed, which beats completable. An
                // available node that is neither completed nor completable keeps 0, meaning no
                // mask.
                int mask = 0;
                if (!indexNode.isAvailable()) {
                    mask = R.drawable.tp_imagebtn_locked_mask;
                }
                else if (indexNode.isCompleted()) {
                    mask = R.drawable.tp_imagebtn_complete_mask;
                }
                else if (indexNode.isCompletable()) {
                    mask = R.drawable.tp_imagebtn_incomplete_mask;
                }

                LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.tp_kui_image_row, parent, false);
                v = row;
                button = (LinearLayout) row.findViewById(R.id.buttonBackground);

                if (gradientDrawable != null) {
                    // Use a customized Drawable with the button style's background color
                    // and corner radius.
                    button.setBackground(gradientDrawable);
                }
                else {
                    // Use a bitmap asset as the button background. (a gradient looking image, for example)
                    setButtonBackgroundAsset(buttonStyle, button);
                }

                if (mask != 0) {
                    // This item is locked, complete or incomplete. In each case we will add a
                    // colored mask background to the button and draw the mask image resource over it.
                    GradientDrawable gradient = new GradientDrawable();
                    gradient.setShape(GradientDrawable.RECTANGLE);
                    // Masking with 0x00FFFFFF keeps the primary colour's RGB but makes it fully
                    // transparent. For complete and incomplete masks the fill is invisible, so
                    // only the stroke and the mask image show. For example, 0xFF336699 becomes
                    // 0x00336699, and a locked node turns it into 0xBB336699.
                    int color = activity.getResources().getColor(R.color.tpPrimaryColor) & 0x00FFFFFF;
                    if (mask == R.drawable.tp_imagebtn_locked_mask) {
                        // This image is for signaling that an item is LOCKED
                        // Make this image mask semi-transparent
                        color |= 0xBB000000;
                    }

                    gradient.setColor(color);
                    gradient.setCornerRadius(buttonStyle.getRadius());
                    gradient.setStroke(buttonStyle.getBorderWidth(), buttonStyle.getBorderColor());

                    LinearLayout maskBackground = (LinearLayout) row.findViewById(R.id.maskBackground);
                    maskBackground.setBackground(gradient);

                    ImageView maskImage = (ImageView) row.findViewById(R.id.maskImage);
                    maskImage.setImageResource(mask);

                    // position is the node index here, so the first node gets the 10dp top margin
                    // whether or not a preamble row sits above it.
                    if (position == 0) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) maskBackground.getLayoutParams();
                        params.topMargin = FMSDevice.dpToPx(activity, 10);
                        maskBackground.setLayoutParams(params);
                    }
                }

                // Now draw the button image
                ImageView buttonImage  = (ImageView) row.findViewById(R.id.buttonImage);
                setButtonAsset(imageAsset, buttonImage);

                // Set the image justification for the button image.
                int justification = buttonStyle.getImageJustification();
                LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) buttonImage.getLayoutParams();
                // Justification 0 maps to left, 1 to right, and any other value to horizontal
                // centre, always combined with vertical centring.
                imageParams.gravity = (
                        justification == 0 ? Gravity.LEFT : (justification == 1 ? Gravity.RIGHT: Gravity.CENTER_HORIZONTAL)
                ) | Gravity.CENTER_VERTICAL;
                buttonImage.setLayoutParams(imageParams);
            }
            else {
                // Text rows use separate mask drawables. These are not drawn over the row; they
                // are only merged into the thumbnail, so a text row without a thumbnail shows no
                // status.
                int mask = 0;
                if (!indexNode.isAvailable()) {
                    mask = R.drawable.tp_locked_mask;
                }
                else if (indexNode.isCompleted()) {
                    mask = R.drawable.tp_complete_mask;
                }
                else if (indexNode.isCompletable()) {
                    mask = R.drawable.tp_incomplete_mask;
                }

                LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.tp_kui_text_row, parent, false);
                v = row;

                FMSTextView text_button = (FMSTextView) row.findViewById(R.id.button);
                button = text_button;
                if (gradientDrawable != null) {
                    // Use a customized Drawable with the button style's background color
                    // and corner radius.
                    button.setBackground(gradientDrawable);
                }
                else {
                    // Use a bitmap asset as the button background. (a gradient looking image, for example)
                    setButtonBackgroundAsset(buttonStyle, button);
                }

                String title = indexNode.title();
                int justification = buttonStyle.getLabelJustification();
                text_button.setTextColor(buttonStyle.getLabelColor());
                text_button.setTextSize(buttonStyle.getLabelFontSize());
                text_button.setTextAppearance(activity, buttonStyle.getLabelFontWeight());
                text_button.setText(title);
                text_button.setGravity(Gravity.CENTER_VERTICAL | (
                        justification == 0 ? Gravity.LEFT : (justification == 1 ? Gravity.RIGHT: Gravity.CENTER_HORIZONTAL)
                ));

                // The thumbnail is added only when the style allows it and the node has one.
                if (!buttonStyle.hideLabelThumbnail()) {
                    TPAsset thumbnail = indexNode.thumbnail();
                    if (thumbnail != null) {
                        setButtonAsset(thumbnail, text_button, justification, mask);
                    }
                }
            }

            // The lambda captures this row's node, so the click reports the node bound when the
            // row was built.
            button.setOnClickListener(view -> listener.itemClicked(indexNode));
            // Gives the first node row the same 10dp top margin applied to the mask background
            // above, keeping the two layers aligned.
            if (position == 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                params.topMargin = FMSDevice.dpToPx(activity, 10);
                button.setLayoutParams(params);
            }

            // Elevation is set in both branches: 5dp for a drop shadow, otherwise 0.
            if (buttonStyle.hasDropShadow()) {
                button.setElevation(FMSDevice.dpToPx(v.getContext(), 5));
            }
            else {
                button.setElevation(0);
            }
        }

        return v;
    }

    /**
     * A downloaded asset is decoded straight from its local file. Otherwise a user-interactive
     * download is requested, and the callback posts this same method to the UI thread. If the
     * asset still reports not downloaded then, another download is requested.
     */
    private void setPreambleAsset(TPAsset preambleAsset, ImageView preamble) {
        if (TPAsset.isDownloaded(preambleAsset)) {
            Drawable preambleDrawable = Drawable.createFromPath(preambleAsset.localURL().getPath());
            preamble.setImageDrawable(preambleDrawable);
        }
        else {
            preambleAsset.downloadAsset(
                    FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                    null,
                    () -> {
                        activity.runOnUiThread(() -> setPreambleAsset(preambleAsset, preamble));
                    },
                    null
            );
        }
    }

    /**
     * Scales the background image to cellWidth, keeping its aspect ratio, then rounds its corners
     * and strokes a border. For example, a 400x100 image with cellWidth 1020 becomes 1020x255.
     * Drawables that are not bitmaps, including a failed decode (null), are skipped, and the
     * button keeps its layout background.
     */
    private void setButtonBackgroundAsset(TPKnowledgeUIButtonStyle buttonStyle, View button) {
        TPAsset backgroundImageAsset = buttonStyle.getBackgroundImageAsset();
        if (TPAsset.isDownloaded(backgroundImageAsset)) {
            Drawable buttonDrawable = Drawable.createFromPath(backgroundImageAsset.localURL().getPath());
            if (buttonDrawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable)buttonDrawable).getBitmap();

                double wd = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                double newWidth = cellWidth;
                double newHeight = newWidth / wd;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);

                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                final RectF rectF = new RectF(rect);

                float roundPx = buttonStyle.getRadius();

                paint.setAntiAlias(true);
                // Clears the target to fully transparent, so pixels outside the rounded rectangle
                // stay see-through.
                canvas.drawARGB(0, 0, 0, 0);
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

                // With SRC_IN, the bitmap is kept only where the rounded rectangle was just
                // painted, which clips it to the radius.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, rect, paint);

                // Here the border width goes through dpToPx and the radius is used as is. The
                // gradient path passes the border width unchanged.
                paint.setStrokeWidth(FMSDevice.dpToPx(activity, buttonStyle.getBorderWidth()));
                paint.setColor(buttonStyle.getBorderColor());
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

                buttonDrawable = new BitmapDrawable(FMSApplication.getInstance().getResources(), output);
                button.setBackground(buttonDrawable);

                // The button is sized to the output bitmap, so the background is drawn at its
                // scaled size rather than stretched to the layout.
                ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                layoutParams.width = output.getWidth();
                layoutParams.height = output.getHeight();
                button.setLayoutParams(layoutParams);
            }
        }
        else {
            backgroundImageAsset.downloadAsset(
                    FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                    null,
                    () -> {
                        activity.runOnUiThread(() -> setButtonBackgroundAsset(buttonStyle, button));
                    },
                    null
            );
        }
    }

    /**
     * Scales a downloaded bitmap to 80dp tall, keeping its aspect ratio. For example, a 200x100
     * image becomes about 160dp by 80dp. A null drawable from a failed decode is still passed to
     * setImageDrawable.
     */
    private void setButtonAsset(TPAsset asset, ImageView imageView) {
        if (TPAsset.isDownloaded(asset)) {
            Drawable drawable = Drawable.createFromPath(asset.localURL().getPath());

            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    double wd = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                    double newHeight = FMSDevice.dpToPx(imageView.getContext(), 80);
                    double newWidth = wd * newHeight;
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);

                    drawable = new BitmapDrawable(FMSApplication.getInstance().getResources(), bitmap);
                }
            }

            imageView.setImageDrawable(drawable);
        }
        else {
            asset.downloadAsset(
                    FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                    null,
                    () -> {
                        activity.runOnUiThread(() -> setButtonAsset(asset, imageView));
                    },
                    null
            );
        }
    }

    /**
     * Rasterises a drawable resource at its intrinsic size. This lets vector resources, which
     * BitmapFactory cannot decode, be composited. A drawable with no intrinsic size reports -1,
     * and createBitmap then throws.
     */
    public Bitmap getBitmapFromVectorDrawable(@DrawableRes int resourceId) {
        Drawable drawable = ContextCompat.getDrawable(FMSApplication.getInstance(), resourceId);
        if (drawable == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The result is always toHeight wide, with the height following the aspect ratio. For example,
     * a 100x50 image (ratio 2) resized with 150 becomes 150x75. The else branch runs only when the
     * ratio is not positive.
     */
    private Bitmap getResizedBitmap(Bitmap image, int toHeight) {
        if (image == null) return null;
        float ratio = (float) image.getWidth() / image.getHeight();
        int width = toHeight;
        int height;
        if (ratio > 0) {
            height = (int) (toHeight / ratio);
        } else {
            height = toHeight;
            width = (int) (toHeight * ratio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Draws the thumbnail, then the status mask on top at the top-left corner. options only
     * supplies the config for the combined bitmap. Any exception, including a mask that could not
     * be decoded, is printed and the unmasked bitmap is returned.
     */
    private Bitmap addContentAccessMaskToBitmap(Bitmap bitmap, @DrawableRes int lockMaskID) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmpLockMask = BitmapFactory.decodeResource(activity.getResources(), lockMaskID);
            if (bmpLockMask == null) {
                bmpLockMask = getBitmapFromVectorDrawable(lockMaskID);
            }
            // Scales the mask so its width equals the thumbnail's height. For example, on a
            // 300x200 thumbnail the mask is 200 pixels wide and covers the left part.
            bmpLockMask = getResizedBitmap(bmpLockMask, bitmap.getHeight());
            Bitmap bitmapCombined = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), options.inPreferredConfig);
            Canvas comboImage = new Canvas(bitmapCombined);
            comboImage.drawBitmap(bitmap, 0f, 0f, null);
            comboImage.drawBitmap(bmpLockMask, 0f, 0f, new Paint());
            return bitmapCombined;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Sets a 50dp-tall thumbnail as a compound drawable on the text button, merging in the status
     * mask first when maskResource is non-zero. The mask is merged at the bitmap's full
     * resolution, before the bounds are set.
     */
    private void setButtonAsset(TPAsset asset, FMSTextView textview, int justification, @DrawableRes int maskResource) {
        if (TPAsset.isDownloaded(asset)) {
            Drawable drawable = Drawable.createFromPath(asset.localURL().getPath());

            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    double wd = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                    double newHeight = FMSDevice.dpToPx(textview.getContext(), 50); //50dp
                    double newWidth = wd * newHeight;

                    if (maskResource != 0) {
                        bitmap = addContentAccessMaskToBitmap(bitmap, maskResource);
                        drawable = new BitmapDrawable(bitmap);
                    }
                    // setCompoundDrawables draws nothing without bounds. Only bitmap drawables get
                    // bounds here.
                    drawable.setBounds(0, 0, (int) newWidth, (int) newHeight);
                }

                // Justification 0 puts the thumbnail on the left. Every other value, including
                // centre, puts it on the right.
                if (justification == 0) {
                    textview.setCompoundDrawables(drawable, null, null, null);
                }
                else {
                    textview.setCompoundDrawables(null, null, drawable, null);
                }
            }
        }
        else {
            asset.downloadAsset(
                    FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                    null,
                    () -> {
                        activity.runOnUiThread(() -> setButtonAsset(asset, textview, justification, maskResource));
                    },
                    null
            );
        }
    }
}
