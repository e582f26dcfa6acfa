/*
 * Shows the visible children of one category as a horizontal strip of thumbnail cells, each sized
 * from the screen's portrait width. Binding sets the title and size, then downloads the thumbnail
 * asynchronously. On the UI thread it decodes the local file and overlays a lock, complete or
 * incomplete mask and, when unread, a "new" label. Clicks on unavailable items open an alert
 * listing their unsatisfied dependencies. Other clicks toggle the shared open flags on sibling
 * categories and report to the category or document listener. Each image view's tag holds the URL
 * it expects, so late download callbacks for recycled cells are dropped.
 */
package com.zalnolin.touchpoint.controls;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPAnyOfDependency;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPDependency;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * Item count and binding both read category.visibleItems() on every call, so the strip always
 * reflects the category's current contents and open flags.
 */
public class TPHorizontalChildAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**************
     * Properties *
     **************/

    final TPDocumentsListController controller;

    /**
     * Nesting depth of this strip; it is negated and passed as the group id when asking the
     * category listener to deselect the parent category.
     */
    public final int viewLevel;



    /*************
     * Variables *
     *************/

    private final Activity activity;
    private final TPCategory category;
    private final OnDocumentClickListener mOnDocumentClickListener;
    /**
     * Passed as the first argument to both listeners when an item in this strip is selected.
     */
    private final int mGroupListId;
    private final OnCategoryClickListener mOnCategoryClickListener;
    /**
     * Thumbnail width in pixels, computed once; the cell padding and title width are derived from
     * it.
     */
    private final int width;



    /***************
     * Constructor *
     ***************/

    public TPHorizontalChildAdapter(
            Activity activity,
            TPCategory category,
            int groupListId,
            OnDocumentClickListener onDocumentClickListener,
            OnCategoryClickListener onCategoryClickListener,
            int viewLevel,
            TPDocumentsListController controller
    ) {
        super();

        this.activity = activity;
        this.category = category;
        this.controller = controller;

        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full display size, including system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int screenWidth;

        // Portrait takes widthPixels and landscape takes heightPixels, so the same physical edge
        // is used in either rotation; a 1080x2340 phone gives 1080 both ways.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = dm.widthPixels;
        } else {
            screenWidth = dm.heightPixels;
        }

        // The int cast truncates: 1080 / 4.5 = 240 px on a phone, and a 1600 px tablet gives 1600
        // / 5.3 = 301.88, so 301 px.
        if (TP.deviceClass() == TP.DeviceClass.DeviceClassPhone) {
            this.width = (int) ((screenWidth) / 4.5);
        } else {
            this.width = (int) ((screenWidth) / 5.3);
        }

        this.mOnDocumentClickListener = onDocumentClickListener;
        this.mGroupListId = groupListId;
        this.mOnCategoryClickListener = onCategoryClickListener;
        this.viewLevel = viewLevel;
    }



    /***********
     * Methods *
     ***********/


    private static Bitmap getResizedBitmap(Bitmap bitmap, int targetSize) {

        // A null bitmap, such as a failed decode, passes through as null.
        if (bitmap == null) {
            return null;
        }
        float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();

        int newWidth;
        int newHeight;

        // For any bitmap with positive sides the ratio is positive, so the target becomes the
        // width and the height follows the ratio; e.g. 200x100 with target 300 gives ratio 2.0 and
        // a 300x150 result.
        if (aspectRatio > 0) {
            newWidth = targetSize;
            newHeight = (int)(targetSize / aspectRatio);
        } else {
            newHeight = targetSize;
            newWidth = (int)(targetSize * aspectRatio);
        }

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    @Override
    public int getItemCount() {
        return this.category.visibleItems().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // The view is inflated against the parent for its layout params but not attached;
        // RecyclerView attaches it itself.
        view = LayoutInflater.from(activity).inflate(R.layout.touchpoint_document_section_item, parent, false);

        return new ViewItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final ViewItemHolder itemHolder = (ViewItemHolder) holder;

        // The visible items are copied into a list so they can be indexed by adapter position,
        // using the collection's iteration order.
        final TPIndexNode item = ((new ArrayList<>(this.category.visibleItems()).get(position)));

        final String tpIndexNodeTitle = item.title();

        TPAsset thumbnail = (item).thumbnail();

        // With no thumbnail the tag becomes the empty string, so no download callback can match
        // it.
        String strThumbnailURL = (thumbnail != null) ? thumbnail.remoteURL().toString() : "";

        final boolean isRead = (item).isRead();



        // Side padding is a fraction of the thumbnail width: 240 / 15 = 16 px on a phone, 301 / 14
        // = 21 px on a tablet.
        if(TP.deviceClass() == TP.DeviceClass.DeviceClassPhone){
        itemHolder.rootView.setPadding(this.width / 15, 0, this.width / 15, 0);
        } else{
           itemHolder.rootView.setPadding(this.width / 14, 0, this.width / 14, 0);
        }

        itemHolder.textViewDocumentTitle.getLayoutParams().width = this.width + 10; //set the width of the title


        itemHolder.textViewDocumentTitle.setText(tpIndexNodeTitle);
        itemHolder.previewPageImageView.setLayoutParams(new RelativeLayout.LayoutParams(this.width, RecyclerView.LayoutParams.WRAP_CONTENT));
        // The tag records which URL this recycled view now expects; clearing the drawable stops
        // the previous item's image from showing while the new one loads.
        itemHolder.previewPageImageView.setTag(strThumbnailURL);
        itemHolder.previewPageImageView.setImageDrawable(null);

        // The overlay is chosen in priority order: locked beats completed, and completed beats
        // completable. Zero means no overlay, and setImageFromLocalAsset then skips the mask.
        int lockDrawableId = 0;

        if (!item.isAvailable()) {
            lockDrawableId = R.drawable.tp_locked_mask;
        } else if (item.isCompleted()) {
            lockDrawableId = R.drawable.tp_complete_mask;
        } else if (item.isCompletable()) {
            lockDrawableId = R.drawable.tp_incomplete_mask;
        }

        final int containedLockDrawableId = lockDrawableId;


        itemHolder.rootView.setOnClickListener(view1 -> {


            // Unavailable items only show the dependency alert; neither listener is called.
            if (!item.isAvailable())
            {

                showUnsatisfiedDependenciesAlert(activity, item);

                return;
            }



            if (item instanceof TPCategory) {

                TPCategory cat = (TPCategory) item;

                //###############   Gallery View   #############################
                if (cat.presentation() == TPCategory.TPCategoryPresentationMode.TPCategoryPresentationModeGallery)
                {

                    // Opening a gallery first closes whichever sibling category is open. It then
                    // reports the category to the document listener with a null document and the
                    // category's own identifier.
                    TPCategory openItem = getOpenVisibleCategory(TPHorizontalChildAdapter.this.category);

                    if (openItem != null)
                    {
                        openItem.setOpen(false);
                        mOnCategoryClickListener.onItemClick(viewLevel * (-1), null, TPHorizontalChildAdapter.this.category.identifier()); // deselect the parent category item
                    }

                    // When the listener returns true, the thumbnail is fetched again so the cell
                    // is repainted.
                    if (mOnDocumentClickListener.onItemClick(mGroupListId, null,item.identifier()))
                    {
                        TPAsset thumb = item.thumbnail();
                        setThumbnailImage(itemHolder.previewPageImageView, itemHolder.progress, thumb, isRead, containedLockDrawableId);
                    }

                }
                //#################  Category View   ##########################
                else{
                    // In category mode, a click on the open category closes it; otherwise any open
                    // sibling is closed first, so at most one child opened here stays open.
                    if (cat.isOpen()){

                        cat.setOpen(false);

                        mOnCategoryClickListener.onItemClick(viewLevel * (-1), null, TPHorizontalChildAdapter.this.category.identifier()); // deselect the parent category

                    }else{

                        TPCategory openItem = getOpenVisibleCategory(TPHorizontalChildAdapter.this.category);

                        if (openItem != null){

                            openItem.setOpen(false);

                            mOnCategoryClickListener.onItemClick(viewLevel * (-1), null, TPHorizontalChildAdapter.this.category.identifier()); // deselect the parent category item
                        }

                        // The flag is set before the listener call, so the listener and the
                        // rebinding below both see this category as open.
                        cat.setOpen(true);

                        if (mOnCategoryClickListener.onItemClick(mGroupListId, (TPCategory)item,item.identifier())){

                            TPAsset thumb = item.thumbnail();

                            setThumbnailImage(itemHolder.previewPageImageView, itemHolder.progress, thumb, isRead, containedLockDrawableId);
                        }
                    }
                }

                // Rebinding every cell redraws the selection borders from the changed open flags;
                // document clicks change no flags and skip this.
                notifyDataSetChanged();

            } else {

                // Any non-category visible item must be a TPDocument or this cast throws. The
                // parent category's identifier is passed here, not the item's.
                if (mOnDocumentClickListener.onItemClick(mGroupListId, (TPDocument)item, TPHorizontalChildAdapter.this.category.identifier())){

                    TPAsset thumbnail1 = item.thumbnail();

                    setThumbnailImage(itemHolder.previewPageImageView, itemHolder.progress, thumbnail1, isRead, containedLockDrawableId);
                }
            }

        });



        // The border is drawn only for open categories; other cells get an explicit transparent
        // background because holders are reused.
        if (item instanceof TPCategory && ((TPCategory)item).isOpen()){

            itemHolder.selectedControl.setBackground(ContextCompat.getDrawable(activity, R.drawable.selected_item_blue_border));

        } else {

            itemHolder.selectedControl.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
        }

        // In the downloaded-audio category every item is cast to TPDocument, and its content is
        // downloaded before the thumbnail is shown.
        if(TPHorizontalChildAdapter.this.category.equals(TPCategory.downloadedAudioCategory())){

            TPDocument document = ((TPDocument)(new ArrayList<>(this.category.visibleItems()).get(position)));

            checkDownloadedDocumentAndSetImage(document, itemHolder.previewPageImageView, itemHolder.progress, isRead, lockDrawableId);

        } else{
           setThumbnailImage(itemHolder.previewPageImageView, itemHolder.progress, thumbnail, isRead, lockDrawableId);
        }
    }

    /**
     * Linear scan that returns the first open category among the visible children, or null when
     * none is open.
     */
    private TPCategory getOpenVisibleCategory(TPCategory c){

        TPCategory item = null;

        for (TPIndexNode x: c.visibleItems()){

            if (x instanceof TPCategory && ((TPCategory)x).isOpen()){
                item = (TPCategory)x;
                break;
            }
        }

        return item;
    }

    /**
     * The spinner stays visible until the document content finishes downloading; without content
     * the thumbnail is loaded at once.
     */
    private void checkDownloadedDocumentAndSetImage(TPDocument document, final ImageView imageView, final ProgressBar progressBar, final boolean isRead, final int lockDrawableId) {
        progressBar.setVisibility(View.VISIBLE);

        final TPAsset thumbAsset = document.thumbnail();

        TPAsset contentAsset = document.content();

        if (contentAsset == null) {

            progressBar.setVisibility(View.GONE);

            setThumbnailImage(imageView, progressBar, thumbAsset, isRead, lockDrawableId);
            return;
        }

        // The completion callback is wrapped in runOnUiThread, so its view changes run on the main
        // thread whichever thread the download manager calls back on.
        contentAsset.downloadAsset(
                FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                null,
                () -> activity.runOnUiThread(() -> {

                    progressBar.setVisibility(View.GONE);

                    setThumbnailImage(imageView, progressBar, thumbAsset, isRead, lockDrawableId);
                }),
                null
        );

    }


    private Bitmap getBitmapForThumbnail(String strTemp) {

        // BitmapFactory.decodeFile returns null when the file is missing or can't be decoded.
        return BitmapFactory.decodeFile(strTemp);
    }
    /**
     * Renders the drawable into an ARGB_8888 bitmap at its intrinsic size. This covers resources
     * BitmapFactory can't decode, such as vector drawables.
     */
    public Bitmap getBitmapFromVectorDrawable(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(FMSApplication.getInstance(), drawableId);
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Any exception, such as a null photo, returns the input unchanged, so callers always get the
     * photo back with or without the mask.
     */
    private Bitmap addContentAccessMaskToBitmap(Bitmap photoBitmap, int resId) {

        try {

            Bitmap tempBitmap;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap maskBitmap = BitmapFactory.decodeResource(activity.getResources(), resId);

            // decodeResource returns null for non-raster drawables; rendering the drawable is the
            // fallback.
            if (maskBitmap == null) {

                maskBitmap = getBitmapFromVectorDrawable(resId);

            }

            // The photo height becomes the mask's width. A square mask on a 240x320 photo becomes
            // 320x320, drawn from the top-left corner, and the canvas clips everything past x =
            // 240.
            maskBitmap = getResizedBitmap(maskBitmap, photoBitmap.getHeight());

            tempBitmap = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap.getHeight(), options.inPreferredConfig);

            Canvas tempCanvas = new Canvas(tempBitmap);
            tempCanvas.drawBitmap(photoBitmap, 0, 0, null);

            Paint paint = new Paint();

            tempCanvas.drawBitmap(maskBitmap, 0, 0, paint);

            return tempBitmap;
        }
        catch (Exception e) {

            e.printStackTrace();
            return photoBitmap;
        }
    }

    /**
     * Draws the label scaled to half the photo height, top-aligned against the right edge. On
     * failure it returns the photo unchanged.
     */
    private Bitmap addNewLabelToBitmap(Bitmap photoBitmap) {

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap maskBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.image_label_new);

            maskBitmap = getResizedBitmap(maskBitmap, (photoBitmap.getHeight()/2));


            Bitmap tempBitmap = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap.getHeight(), options.inPreferredConfig);

            Canvas tempCanvas = new Canvas(tempBitmap);
            tempCanvas.drawBitmap(photoBitmap, 0, 0, null);

            Paint paint = new Paint();

            // The label is h/2 wide, so starting at w - h/2 puts its right edge on the photo's
            // edge; a 240x320 photo gets a 160 px label at x = 80.
            tempCanvas.drawBitmap(maskBitmap, photoBitmap.getWidth() - photoBitmap.getHeight()/2, 0, paint);

            return tempBitmap;

        } catch (Exception e) {

            e.printStackTrace();

            return photoBitmap;
        }
    }




    private void setThumbnailImage(final ImageView imageView, final ProgressBar pb, final TPAsset asset, final boolean isRead, final int lockDrawableId) {

        // Without an asset only the spinner is hidden, and the cleared image view stays empty.
        if (asset == null) {
            pb.setVisibility(View.GONE);
            return;
        }

        asset.downloadAsset(
                FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                null,
                () -> activity.runOnUiThread(() -> {
                    pb.setVisibility(View.GONE);
                    // The image is applied only if the file landed on disk and the view's tag
                    // still holds this asset's URL; otherwise the view has been rebound to another
                    // item.
                    if (localAssetExists(asset) && asset.remoteURL().toString().equals(imageView.getTag()))
                    {
                        setImageFromLocalAsset(imageView, asset, isRead, lockDrawableId);
                    }
                }),
                null
        );
    }




    private void setImageFromLocalAsset(final ImageView imageView, final TPAsset asset, final boolean isRead, final int lockDrawableId) {

        // The mask goes on before the label, so the "new" label sits on top of it.
        Bitmap bitmap = getBitmapForThumbnail(asset.localURL().getPath());

        if (lockDrawableId != 0) {

            bitmap = addContentAccessMaskToBitmap(bitmap, lockDrawableId);
        }
        // The ribbon can be switched off through a boolean resource, which is read on every call.
        boolean disableNewRibbon = FMSApplication.getInstance().getResources().getBoolean(R.bool.tp_disable_new_ribbon);

        if (!isRead && !disableNewRibbon) {

            Bitmap newBitmapWithLabel =  addNewLabelToBitmap(bitmap);

            // A null result means the decode gave no bitmap, so the view keeps its cleared
            // drawable.
            if (newBitmapWithLabel != null) {

                imageView.setImageBitmap(newBitmapWithLabel);
            }

        } else {

            imageView.setImageBitmap(bitmap);
        }
    }


    /**
     * Any exception while building the path, such as a null local URL, counts as "not on disk".
     */
    private boolean localAssetExists(TPAsset asset) {
        boolean exists = false;

        try {
            if (asset != null) {
                exists = (new File(asset.localURL().getPath()).exists());
            }
        } catch (Exception ignored) {
        }

        return exists;
    }


    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id doesn't follow its item when the list order changes.
        return position;
    }




    /**
     * With one unsatisfied dependency the single-dependency format is used. Otherwise the all-of
     * format applies, unless the first unsatisfied dependency in iteration order is an any-of
     * dependency.
     */
    static void showUnsatisfiedDependenciesAlert(Activity activity, TPIndexNode item) {
        Set<String> unsatisfied = item.getUnsatisfiedDependencies();

        String fmt = activity.getString(R.string.tp_unsatisfied_all_of_dependency);

        if (unsatisfied.size() == 1)
        {
            fmt = activity.getString(R.string.tp_unsatisfied_single_dependency);
        }
        else
        {
            Set<TPDependency> dependencies = item.getDependencies();
            if (dependencies != null)
            {
                // the first unsatisfied dependency decides the message format
                for (TPDependency dep : dependencies)
                {
                    if (!dep.isSatisfied())
                    {
                        if (dep instanceof TPAnyOfDependency)
                        {
                            fmt = activity.getString(R.string.tp_unsatisfied_any_of_dependency);
                        }
                        break;
                    }
                }
            }
        }

        String unsatisfiedNodeTitles = "";

        // Identifiers that resolve to no node are skipped. With more than one, each title gets a
        // trailing newline, including the last: A and B give "A\nB\n".
        for (String dependencyId : unsatisfied)
        {
            TPIndexNode dependencyNode = TPIndexNode.nodeWithIdentifier(dependencyId);

            if (dependencyNode != null)
            {
                unsatisfiedNodeTitles += dependencyNode.title();

                if (unsatisfied.size() != 1)
                {
                    unsatisfiedNodeTitles += "\n";
                }
            }
        }

        // The joined titles are the only argument supplied to the chosen format.
        String message = String.format(fmt, unsatisfiedNodeTitles);

        FMSAlertController alert = new FMSAlertController(
                activity,
                activity.getString(R.string.tp_unsatisfied_dependency_alert_title),
                message,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
        );

        // The alert has a single OK action with no handler.
        alert.addAction(
                new FMSAlertAction(
                        R.string.fms_ok,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        null
                )
        );

        alert.show();
    }

    /**********
     * Holder *
     **********/

    static class ViewItemHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final ImageView previewPageImageView;
        private final ProgressBar progress;
        private final FMSTextView textViewDocumentTitle;
        private final View selectedControl;

        /**
         * Child views are looked up once per holder and reused on every rebind.
         */
        ViewItemHolder(View itemView) {

            super(itemView);

            this.rootView = itemView;
            this.previewPageImageView = itemView.findViewById(R.id.ImageViewDocument);
            this.progress = itemView.findViewById(R.id.progressBarDocument);
            this.textViewDocumentTitle = itemView.findViewById(R.id.TextView_DocumentTitle);
            this.selectedControl = itemView.findViewById(R.id.RelativeLayoutSelectorContainer);
        }
    }

}
