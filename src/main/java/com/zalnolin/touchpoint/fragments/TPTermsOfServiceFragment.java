/*
 * Displays the latest Terms of Service from a local file in a web view, with a single centred
 * Accept button in the toolbar. acceptingVersion puts a preferences name and a version into the
 * fragment's arguments. Tapping Accept stores that version under that name and the key
 * TP.kVersionOfLastTermsOfService, then dismisses the fragment.
 */
package com.zalnolin.touchpoint.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TP;

import java.util.ArrayList;

public class TPTermsOfServiceFragment extends TPFragment implements FMSWebViewClientDelegate {

    FMSWebView webView;
    FMSNavigationBar navigationBar;
    FMSToolbar toolbar;
    /**
     * Forwards web view callbacks to this fragment, which acts as its FMSWebViewClientDelegate.
     */
    FMSDelegatingWebViewClient webViewClient;

    /**
     * Terms whose version is recorded under preferencesName as the last one accepted when Accept
     * is tapped.
     */
    public static TPTermsOfServiceFragment acceptingVersion(String preferencesName, String version) {
        // The values travel as fragment arguments, so they survive when the framework re-creates
        // the fragment.
        TPTermsOfServiceFragment fragment = new TPTermsOfServiceFragment();
        Bundle args = new Bundle();
        args.putString("preferencesName", preferencesName);
        args.putString("version", version);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tp_tos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = (FMSWebView)view.findViewById(R.id.webView);
        navigationBar = (FMSNavigationBar)view.findViewById(R.id.navigationBar);
        toolbar = (FMSToolbar)view.findViewById(R.id.toolbar);

        webViewClient = new FMSDelegatingWebViewClient(this);
        webView.setWebViewClient(webViewClient);

        // Called only for its side effects; the returned instance is discarded.
        DocumentFactory.getInstance();

        // The terms are read from a local file, whose path is turned into a file URI for the web
        // view.
        String url = Uri.fromFile(TP.fileForLatestTermsOfService()).toString();
        webView.loadUrl(url);

        // The page is already loading when this check runs; without an activity, only the toolbar
        // items and the title are left unset.
        final FragmentActivity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }

        FMSTextView acceptTermsButton = new FMSTextView(activity);
        acceptTermsButton.setText(R.string.tp_tos_accept);
        acceptTermsButton.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        acceptTermsButton.setGravity(Gravity.CENTER);
        acceptTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = getArguments();
                // Without arguments, the terms are dismissed without recording any version.
                if (args != null) {
                    FMSPreferences.setPreferenceString(args.getString("preferencesName"), TP.kVersionOfLastTermsOfService, args.getString("version"));
                }
                dismiss(true, null);
            }
        });
        acceptTermsButton.setTextColor(getResources().getColor(R.color.tpPrimaryColor));


        ArrayList<FMSBarButtonItem> items = new ArrayList<>();

        FMSBarButtonItem acceptButtonItem = new FMSBarButtonItem(activity, acceptTermsButton);
        // Flexible spaces on both sides centre the Accept button in the toolbar.
        items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        items.add(acceptButtonItem);
        items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        toolbar.setItems(items);

        navigationBar.setTitle(getString(R.string.tp_tos_title));
    }
}
