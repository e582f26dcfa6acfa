/*
 * Shows an aggregate document as swipeable pages with a row of dots below them. onCreateView sets
 * the title from the arguments and prepares the ViewPager. It then parses the content file if it
 * is already on disk, or downloads it first behind a progress dialog. AggregateController parses
 * the file and reports to handlerBuildUI: msg.what 0 shows an error dialog whose button calls
 * finish(), and any other value installs the pager adapter and builds the dots. The page-change
 * listener that moves the dots is attached only between viewDidAppear and viewDidDisappear.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.controls.AggregateController;
import com.zalnolin.touchpoint.controls.AggregatePagerAdapter;
import com.zalnolin.touchpoint.controls.DotsScrollBarController;
import com.zalnolin.touchpoint.model.TPAsset;

import java.io.File;

public class TPAggregateDocumentFragment extends TPDocumentFragment {

    private ViewPager mAggregateViewPager;
    private DotsScrollBarController mDotsScrollBar;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private String mAggregateDocId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fpe_aggregate_layout, container, false);
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("title");
            if (title != null)
                setTitle(title);
        }
        initAggregateViewPager();
        // Parses right away if the content is on disk; otherwise downloadData parses once the
        // download completes.
        TPAsset content = document.content();
        if (TPAsset.isDownloaded(content)) {
            runWithData(content.localURL().getPath());
        } else {
            downloadData(content);
        }
        return rootView;
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // Added here and removed in viewDidDisappear, so the indicator follows swipes only while
        // the view is visible and each appear adds the listener once.
        mAggregateViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        mAggregateViewPager.removeOnPageChangeListener(onPageChangeListener);
        super.viewDidDisappear(animated);
    }

    /**
     * Creates the controller instance for this activity before asking it to parse the file; the
     * result comes back as a message to handlerBuildUI.
     */
    private void runWithData(String cursor) {
        File xml = new File(cursor);
        AggregateController.createInstance(getLifecycleActivity());
        AggregateController.getInstance(getLifecycleActivity()).getContent(xml, handlerBuildUI);
    }

    private void downloadData(TPAsset content) {
        startProgressDialog();
        // The completion work is posted to the UI thread; if the fragment no longer has an
        // activity, the result is dropped and the dialog stays up.
        content.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, () -> {
                Activity activity = getLifecycleActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> {
                    stopProgressDialog();
                    // If the download did not leave the asset on disk, the dialog closes and
                    // nothing else happens.
                    if (TPAsset.isDownloaded(content)) {
                        File contentURL = new File(content.localURL().getPath());
                        String cursor = contentURL.getPath();
                        runWithData(cursor);
                    }
                });
            }, null);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * messages are handled on that thread.
     */
    final Handler handlerBuildUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopProgressDialog();
            TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
            if (activity == null) return;

            // msg.what 0 is the parse-error result; any other value means the controller already
            // holds the pages.
            if (msg.what == 0) {
                //Error occure
                DialogHelper.showErrorWindow(getString(R.string.dialog_title_error),
                        getString(R.string.fpa_error_parse),
                        getString(R.string.dialog_button_close), activity, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                finish();
                            }
                        });

            } else {

                // The child fragment manager ties the page fragments to this fragment rather than
                // to the activity.
                AggregatePagerAdapter adapter = new AggregatePagerAdapter(getChildFragmentManager(),
                        AggregateController.getInstance(activity).getPagesVsItems());
                mAggregateViewPager.setAdapter(adapter);

                // Dots are built only after the adapter is set, because their count comes from the
                // adapter.
                fillBottomDotsIndicatorPanel();

            }
        }
    };

    protected ProgressDialog progressDialogRefresh;

    /**
     * Creates the dialog on the first call and reuses it afterwards; the user cannot cancel it,
     * and the format call fills its placeholder with an empty string.
     */
    public void startProgressDialog() {
        if (progressDialogRefresh == null) {
            progressDialogRefresh = new ProgressDialog(getLifecycleActivity());
            progressDialogRefresh.setMessage(String.format(getString(R.string.fpa_refresh_content), ""));
            progressDialogRefresh.setCancelable(false);
            progressDialogRefresh.setIndeterminate(false);
        }
        progressDialogRefresh.show();
    }

    // dismis a progress dialog
    public void stopProgressDialog() {
        // Does nothing if no dialog was ever created, which is the case when the content was
        // already on disk and handlerBuildUI calls this.
        if (progressDialogRefresh != null) {
            progressDialogRefresh.dismiss();
        }
    }

    private void initAggregateViewPager() {

        mAggregateViewPager = (ViewPager) rootView.findViewById(R.id.aggregate_viewpager);

        // Created before any adapter exists; it has no dots until fillBottomDotsIndicatorPanel
        // runs.
        mDotsScrollBar = new DotsScrollBarController();

        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Passes the newly selected page index to the indicator.
                if (mDotsScrollBar != null)
                    mDotsScrollBar.updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

    }

    //this method creates a Dot panel at the bottom of the page according to viewpager size
    private void fillBottomDotsIndicatorPanel() {
        final ViewPager viewPager = mAggregateViewPager;
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter != null) {
            int count = pagerAdapter.getCount();
            // A document with one page, or none, gets no dots.
            if (count > 1) {
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.aggregate_lldots_layout);
                mDotsScrollBar.createDotScrollBar(getLifecycleActivity(), linearLayout, 0, count,
                        this.getResources().getColor(R.color.aggregateColorIndicatorSelected),
                        this.getResources().getColor(R.color.aggregateColorIndicator));
            }
        }
    }

    public String getDocIdentifier() {
        return mAggregateDocId;
    }
}
