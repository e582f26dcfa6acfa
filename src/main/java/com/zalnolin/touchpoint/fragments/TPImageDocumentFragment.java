/*
 * Shows a single image document, or every image document of a category, in a swipeable pager with
 * an optional page counter. onCreateView builds documentArray and wires the pager, counter panel
 * and toolbar. The pager adapter inflates pages tagged with their document, and the page-change
 * listener loads each selected page through setUpImage. setUpImage shows an already downloaded
 * asset from its local file, or downloads it behind a progress dialog and shows it on the UI
 * thread. The listener is attached only between viewDidAppear and viewDidDisappear, and sharing
 * always targets the page currently shown.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.documents.TPImageDocument;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment that displays a image document
 */
public class TPImageDocumentFragment extends TPDocumentFragment
{
    private ViewPager mImageViewPager;
    /**
     * The same list instance is handed to ImagePagerAdapter, so the counter text, the adapter and
     * presentShareOptions all index the same pages.
     */
    private ArrayList<TPDocument> documentArray;

    /**
     * Created on first use and reused for every later download.
     */
    private ProgressDialog mProgressDialog;
    private FMSTextView counterText;
    private FMSTextView detailedDescription;
    private LinearLayout counterContainer;
    private ImageView chevron;
    /**
     * True while the counter panel is expanded; onPageSelected only refreshes the counter text
     * when this is set.
     */
    private boolean counterVisible = false;
    private ImageView imageButtonStar;
    /**
     * Kept in a field so the exact instance that was added can be removed again.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fpe_image_layout, container, false);

        // The title argument is optional; without it the title is left unchanged.
        String title = null;
        Bundle args = getArguments();
        if (args != null)
            title = args.getString("title");
        if (title != null)
            setTitle(title);
        documentArray = new ArrayList<>();

        // A given document shows alone; otherwise the pager is filled from the category.
        if (document != null) {
            documentArray.add(document);
        } else {
            // Only TPImageDocument nodes are collected, so other node types in the category get no
            // page.
            for (TPIndexNode node : category.items()) {
                if (node instanceof TPImageDocument)
                    documentArray.add((TPDocument) node);
            }
            // This stays the first page even after the user swipes to another; share options use
            // the page currently shown.
            document = documentArray.get(0);
        }

        ImageView image = (ImageView)rootView.findViewById(R.id.image_view);
        FMSToolbar toolbar = (FMSToolbar)rootView.findViewById(R.id.TableLayout01_PDFVIewSection);
        // The toolbar controller is built only while an activity is attached.
        FragmentActivity fragmentActivity = getLifecycleActivity();
        if (fragmentActivity != null)
            new TPDocumentToolbar(fragmentActivity, toolbar, this);

        // The pager and its listener are set up before the counter, so mImageViewPager exists
        // before the chevron handler can call showCounter.
        initImageViewPager();
        initCounterContainer();

        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            // The embedded toolbar's items are moved to the navigation toolbar and the embedded
            // one is then hidden, so the buttons appear only in the navigation bar.
            FMSToolbar navToolbar = navigationController.getToolbar();
            if (navToolbar != null)
                navToolbar.setItems(toolbar.getItems());
        }
        toolbar.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Turns a local path into a file Uri and lets the ImageView load the image from it.
     */
    private void runWithData(String localUrl, ImageView image) {
        Uri possibleUri = Uri.fromFile(new File(localUrl));
        image.setImageURI(possibleUri);
    }

    /**
     * Downloads at user-interactive priority while the dialog is up; the third argument is the
     * completion runnable, which moves to the UI thread before touching views.
     */
    private void downloadData(final TPAsset asset, final ImageView image) {
        startProgressDialog();
        asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null,
                new Runnable() {
                        @Override
                        public void run()
                        {
                            // With no attached activity nothing runs, and any dialog still showing
                            // is left for onDestroyView to dismiss.
                            final Activity activity = getLifecycleActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        stopProgressDialog();
                                        // Re-checks the asset, so a download that ended without a
                                        // local file leaves the image empty instead of loading a
                                        // missing path.
                                        if (TPAsset.isDownloaded(asset))
                                            runWithData(asset.localURL().getPath(), image);
                                    }
                                });
                            }
                        }
                    }, null);
    }

    /**
     * The dialog is not cancelable, so it stays up until stopProgressDialog is called.
     */
    public void startProgressDialog()
    {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getLifecycleActivity());
            mProgressDialog.setMessage(getString(R.string.fpa_loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
        }
        mProgressDialog.show();
    }

    public void stopProgressDialog() {
        // Does nothing when no dialog has ever been created.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    public void onDestroyView()
    {
        // Dismisses the dialog first, so one shown for a pending download does not outlive the
        // view.
        stopProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void viewDidAppear(boolean animated)
    {
        super.viewDidAppear(animated);
        // Removing before adding keeps a repeated appear call from registering the listener twice.
        mImageViewPager.removeOnPageChangeListener(onPageChangeListener);
        mImageViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void viewDidDisappear(boolean animated)
    {
        // While the view is hidden, page changes no longer load images or update the counter.
        mImageViewPager.removeOnPageChangeListener(onPageChangeListener);

        super.viewDidDisappear(animated);



    }

    private void initImageViewPager() {
        mImageViewPager = (ViewPager)rootView.findViewById(R.id.imageViewPager);
        // Several pages get a black background and a single page gets white. API 23 and later use
        // the theme-aware getColor overload, and older versions use the single-argument one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mImageViewPager.setBackgroundColor(getResources().getColor((documentArray.size() > 1) ? android.R.color.black : android.R.color.white, null));
        else
            mImageViewPager.setBackgroundColor(getResources().getColor((documentArray.size() > 1) ? android.R.color.black : android.R.color.white));
        mImageViewPager.setAdapter(new ImagePagerAdapter(getLifecycleActivity(),
                    documentArray));
        onPageChangeListener = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Finds the selected page through the tag instantiateItem set on it. If that page
                // has not been instantiated, findViewWithTag returns null and nothing loads.
                if (mImageViewPager.getAdapter() != null) {
                    ImagePagerAdapter adapter = (ImagePagerAdapter) mImageViewPager.getAdapter();
                    TPDocument document = adapter.getItemByPosition(i);
                    View v = mImageViewPager.findViewWithTag(document);
                    if (v != null) {
                        if(document != null) {
                            ImageView img = (ImageView) v.findViewById(R.id.image_view);
                            setUpImage(img, document);
                        }
                    }
                }
                // For example, a current item of 2 in five documents shows "3/5" along with the
                // description of the third document.
                if (counterVisible) {
                    int index = mImageViewPager.getCurrentItem();
                    counterText.setText((index + 1) + "/" + documentArray.size());
                    TPDocument document = documentArray.get(index);
                    detailedDescription.setText(document.detailedDescription());
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
    }

    private void initCounterContainer() {
        // The views are looked up only once, however often this is called.
        if (counterContainer == null) {
            counterContainer = (LinearLayout)rootView.findViewById(R.id.counterContainer);
            counterText = (FMSTextView)counterContainer.findViewById(R.id.counterText);
            detailedDescription = (FMSTextView)counterContainer.findViewById(R.id.detailedDescription);
            chevron = (ImageView) counterContainer.findViewById(R.id.ImageButton_Chevron);
        }
        // The counter exists only for more than one page and starts collapsed, with the chevron
        // toggling it. A single page hides the whole container.
        if (documentArray.size() > 1) {
            hideCounter();
            counterContainer.findViewById(R.id.ImageButton_Chevron).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideCounter();
                }
            });
        } else {
            counterContainer.setVisibility(View.GONE);
        }
    }

    private void showHideCounter() {
        if (counterVisible)
            hideCounter();
        else
            showCounter();
    }

    /**
     * Expands the panel to 60dp (for example 120px at density 2.0), turns the chevron down, and
     * fills in the position text and the description of the current page.
     */
    private void showCounter() {
        counterVisible = true;
        int index = mImageViewPager.getCurrentItem();
        counterText.setText((index + 1) + "/" + documentArray.size());
        counterText.setVisibility(View.VISIBLE);
        TPDocument document = documentArray.get(index);
        detailedDescription.setText(document.detailedDescription());
        detailedDescription.setVisibility(View.VISIBLE);
        FragmentActivity lifecycleActivity = getLifecycleActivity();
        if (lifecycleActivity != null)
            chevron.setImageDrawable(ContextCompat.getDrawable(lifecycleActivity, R.drawable.chevron_down));
        // Casting to RelativeLayout.LayoutParams requires the container's parent in the layout to
        // be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)counterContainer.getLayoutParams();
        layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        counterContainer.setLayoutParams(layoutParams);
    }

    /**
     * Collapses the panel to 40dp. The description is made INVISIBLE rather than GONE, so it keeps
     * its space, while the counter text is removed.
     */
    private void hideCounter() {
        counterVisible = false;
        counterText.setVisibility(View.GONE);
        detailedDescription.setVisibility(View.INVISIBLE);
        FragmentActivity lifecycleActivity = getLifecycleActivity();
        if (lifecycleActivity != null)
            chevron.setImageDrawable(ContextCompat.getDrawable(lifecycleActivity, R.drawable.chevron_up));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)counterContainer.getLayoutParams();
        layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        counterContainer.setLayoutParams(layoutParams);
    }

    /**
     * Shared by the adapter for page 0 and by the page-change listener for every other page.
     */
    public void setUpImage(ImageView image, TPDocument document) {
        TPAsset content = document.content();
        if(TPAsset.isDownloaded(content))
            runWithData(content.localURL().getPath(), image);
        else
            downloadData(content, image);
    }

    @Override
    public void presentShareOptions(Object sender)
    {
        // Reads the pager's current item rather than the document field, which stays on the first
        // page.
        final TPDocument document = documentArray.get(mImageViewPager.getCurrentItem());
        final TPAsset asset = document.content();
        if (TPAsset.isDownloaded(asset)) {
            String fullPath = asset.localURL().getPath();
            // The file is copied into a shareable directory with an extension derived from the
            // MIME type, and the copy's path is what gets shared.
            String shareFile = TP.copyFileToShareableDir(fullPath, FMSFile.fileExtensionForMIMEType(document.mimeType()));
            File shareableFile = new File(shareFile);
            try {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, document.title());
                // The attachment is added only if the copy exists as a file and an activity is
                // attached. Otherwise the chooser still opens, with only the subject set.
                if (shareableFile.exists() && shareableFile.isFile()) {
                    FragmentActivity lifecycleActivity = getLifecycleActivity();
                    if (lifecycleActivity != null) {
                        Uri uri = FileProvider.getUriForFile(
                                lifecycleActivity,
                                getResources().getString(R.string.share_fileprovider),
                                shareableFile);
                        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    }
                }
                startActivity(Intent.createChooser(emailIntent, getString(R.string.device_choose_email_client)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Downloads first and then calls this method again on the UI thread, where it takes
            // the downloaded branch. That repeat call re-reads the current page, so it shares
            // whichever page is showing when the download ends.
            startProgressDialog();
            asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null,
                new Runnable() {
                        @Override
                        public void run()
                        {
                            final Activity activity = getLifecycleActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        stopProgressDialog();
                                        if (TPAsset.isDownloaded(asset))
                                            presentShareOptions(sender);
                                    }
                                });
                            }
                        }
                    }, null);
        }
    }

    /**
     * Pager adapter for Image view pager
     */
    public class ImagePagerAdapter extends PagerAdapter
    {
        private final Context mContext;
        /**
         * The fragment's documentArray itself, not a copy.
         */
        private final ArrayList<TPDocument> documents;

        public ImagePagerAdapter(Context context, ArrayList<TPDocument> aDocuments)
        {
            mContext = context;
            documents = aDocuments;
        }

        @Override
        public int getCount()
        {
            return documents.size();
        }

        public TPDocument getItemByPosition(int position) {
            // Returns null for a position at or past the end, for example 3 in a list of three.
            if (position > (documents.size() - 1))
                return null;
            return documents.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.fpe_image_item, container, false);
            // Tagging the page with its document is what lets onPageSelected locate the page with
            // findViewWithTag.
            layout.setTag(documents.get(position));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layout.setBackgroundColor(getResources().getColor((documents.size() > 1) ? android.R.color.black : android.R.color.white,null));
                layout.findViewById(R.id.card).setBackgroundColor(getResources().getColor((documents.size() > 1) ? android.R.color.black : android.R.color.white, null));
            } else {
                layout.setBackgroundColor(getResources().getColor((documents.size() > 1) ? android.R.color.black : android.R.color.white));
                layout.findViewById(R.id.card).setBackgroundColor(getResources().getColor((documents.size() > 1) ? android.R.color.black : android.R.color.white));
            }
            // only the first page is loaded here; other pages load when selected
            if (position == 0) {
                ImageView image = (ImageView)layout.findViewById(R.id.image_view);
                TPDocument document = (TPDocument)layout.getTag();
                setUpImage(image, document);
            }
            container.addView(layout);
            // The page view serves as its own key, which matches the identity check in
            // isViewFromObject.
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return (view == object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            final View layout = (View)object;
            // Clears the image through several setters to drop the reference to the loaded image
            // before the page is removed, then requests garbage collection.
            ImageView image = (ImageView)layout.findViewById(R.id.image_view);
            image.setImageBitmap(null);
            image.setImageURI(null);
            image.setImageResource(android.R.color.transparent);
            image.destroyDrawingCache();
            container.removeView(layout);
            System.gc();
        }

    }
}
