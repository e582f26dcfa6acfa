/*
 * Shows one page of aggregate items as cards, each with a web view that renders the item through a
 * Mustache template, plus share and read-more buttons. onCreateView looks up the page's item list
 * with the number passed through newInstance, puts the first two items in the left column and the
 * third in the right, then calls configurateLayout. configurateLayout runs again on configuration
 * changes: in landscape the columns sit side by side, and in portrait they are stacked. Share
 * builds an email from a second template, and links tapped inside a card go to the main activity
 * or to an email chooser.
 */
package com.zalnolin.touchpoint.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowserActivity;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.AggregateController;
import com.zalnolin.touchpoint.model.AggregateItem;
import com.samskivert.mustache.Mustache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class AggregateFragment extends Fragment {

    /**
     * Set in onCreateView; configurateLayout and createItem both read it, so they need
     * onCreateView to have run first.
     */
    private FragmentActivity mContext;

    private LinearLayout mLeftContainer;
    private LinearLayout mRightContainer;
    private LinearLayout mMainContainer;
    /**
     * Key for this page's items in the controller's pages collection; it is 1 when the fragment
     * has no arguments.
     */
    private int mNum;


    /**
     * The page number goes into the arguments bundle because the framework restores that bundle
     * when it re-creates the fragment through its no-argument constructor.
     */
    public static AggregateFragment newInstance(int num) {
        AggregateFragment f = new AggregateFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurateLayout();
    }

    /**
     * Swaps the axes by orientation and resets every weight. In landscape the left column gets 40%
     * of the width and the right 60%; in portrait they get 40% and 60% of the height. Inside each
     * column, left items get weight 0.5 and right items 1.0 along the column's axis, so two left
     * items split their column in half and a lone right item fills its column.
     */
    private void configurateLayout() {
        Configuration config = mContext.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMainContainer.setOrientation(LinearLayout.HORIZONTAL);
            mLeftContainer.setOrientation(LinearLayout.VERTICAL);
            mRightContainer.setOrientation(LinearLayout.VERTICAL);
            // The 0.40 and 0.60 weights only split space because the parent measures along the
            // weighted axis; with 0 in that axis the split is by weight of all the space.
            LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, (float) 0.40);
            mLeftContainer.setLayoutParams(paramsLeft);
            LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, (float) 0.60);
            mRightContainer.setLayoutParams(paramsRight);
            // Each child gets 0 on the column's axis so that weight alone sizes it; for example,
            // two left items at 0.5 each get half the column.
            for (int i = 0; i < mLeftContainer.getChildCount(); ++i) {
                mLeftContainer.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, (float)0.5));
            }
            for (int i = 0; i < mRightContainer.getChildCount(); ++i) {
                mRightContainer.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, (float)1.0));
            }
        } else {
            // Portrait: the main layout stacks the columns and each column lays its items side by
            // side, so the zero moves to the height for columns and to the width for items.
            mMainContainer.setOrientation(LinearLayout.VERTICAL);
            mLeftContainer.setOrientation(LinearLayout.HORIZONTAL);
            mRightContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    0, (float) 0.40);
            mLeftContainer.setLayoutParams(paramsLeft);
            LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    0, (float) 0.60);
            mRightContainer.setLayoutParams(paramsRight);
            for (int i = 0; i < mLeftContainer.getChildCount(); ++i) {
                mLeftContainer.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, (float)0.5));
            }
            for (int i = 0; i < mRightContainer.getChildCount(); ++i) {
                mRightContainer.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, (float)1.0));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fpe_aggregate_page_layout, container, false);
        mContext = getActivity();

        mLeftContainer = (LinearLayout)rootView.findViewById(R.id.aggregate_container_left);
        mRightContainer = (LinearLayout)rootView.findViewById(R.id.aggregate_container_right);
        mMainContainer = (LinearLayout)rootView.findViewById(R.id.aggregate_container_main);

        // AggregateController must already hold parsed pages; if this page has no entry the result
        // is null and the page stays empty.
        ArrayList<AggregateItem> items =
                AggregateController.getInstance(mContext).getPagesVsItems().get(mNum);

        if (items != null) {
            // The first two items share the left column and the item at index 2 fills the right
            // one.
            for (int i = 0; i < items.size(); ++i){
                // A fourth or later item also lands in the left column with weight 0.5.
                if (i == 2) {
                    createItem(items.get(i), mRightContainer, 1.0F);
                } else {
                    createItem(items.get(i), mLeftContainer, 0.5F);
                }
            }
        }

        // Runs after the items are added, because it rewrites the layout params of every child
        // already in the columns.
        configurateLayout();

        return rootView;
    }

    /**
     * Inflates one card, wires its buttons, adds the card to the container and then fills its web
     * view. The vertical weight set here holds only until configurateLayout rewrites it for the
     * current orientation.
     */
    private void createItem(AggregateItem item, LinearLayout container, float weight) {
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater service is not available, no card is added for this item.
        if (inflater == null) return;
        View v = inflater.inflate(R.layout.fpe_aggregate_item,
                container, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, weight);
        v.setLayoutParams(params);

        FMSWebView webView = (FMSWebView) v.findViewById(R.id.aggregate_webview);
        // With this client, link taps go through WebItemWebViewClient instead of navigating inside
        // the card.
        webView.setWebViewClient(new AggregateFragment.WebItemWebViewClient());

        FMSButton btnMore = (FMSButton) v.findViewById(R.id.aggregate_btn_more);
        FMSButton btnShare = (FMSButton) v.findViewById(R.id.aggregate_btn_share);
        // Logs an analytics entry keyed by the item's content id, then opens the share chooser.
        btnShare.setOnClickListener((View authItemView) -> {
            LinkedHashMap<String, String> params1 = new LinkedHashMap<>();
            params1.put("itemIdentifier", item.getContentId());
            FMSAnalyticsManager.addEntry("shared aggregate item", params1);

            sendEmailWithContent(item);
        });

        // Read more is disabled when the source URL is null or empty; the click listener below is
        // still set, but a disabled button does not deliver clicks.
        if (item.getSourceURl() == null || item.getSourceURl().length() == 0) {
            btnMore.setEnabled(false);
        }

        btnMore.setOnClickListener((View moreView) -> {
            LinkedHashMap<String, String> params1 = new LinkedHashMap<>();
            params1.put("itemIdentifier", item.getContentId());
            FMSAnalyticsManager.addEntry("aggregate read more", params1);
            Context context = moreView.getContext();
            // Opens the source URL in a separate browser activity that slides up from below; 0
            // gives the current screen no exit animation.
            Intent intent = new Intent(context, FMSSimpleWebBrowserActivity.class);
            intent.putExtra("url", item.getSourceURl());
            startActivity(intent);
            mContext.overridePendingTransition(R.anim.fms_fragment_slide_up_enter, 0);
        });

        container.addView(v);

        // The card template has inline CSS, then one block for each entry in items: section and
        // subsection titles, the item title, the source when hasSource is true, and plain or HTML
        // text according to hasPlainText and hasHTMLText. Triple braces insert values without HTML
        // escaping, so the title, source and text render as markup.
        String t = "<html><head>\n" +
                "<style type=\"text/css\">" +
                "body {" +
                "\tfont-family: \"Helvetica Neue\";" +
                "color: #333;" +
                "margin: 20px 20px 20px 20px;" +
                "}" +
                "h1.mobldocs-section {" +
                "color: #3e5367;" +
                "font-family: sans-serif;" +
                "font-variant: small-caps;" +
                "font-size: 100%;" +
                "margin-bottom: 0;" +
                "}" +
                "h2.mobldocs-itemtitle {" +
                "  color: #006eae;" +
                "margin-top: .2em;" +
                "\tmargin-bottom: .1em;" +
                "font-size: 120%;" +
                "}" +
                "p {" +
                "margin-top: 0;" +
                "margin-bottom: .5em;" +
                "}" +
                "p.mobldocs-source {" +
                "font-size: 80%;" +
                "}" +
                "a:link {" +
                "color: #006eae;" +
                "text-decoration: none;" +
                "}" +
                "</style>\n" +
                "<meta name=\"viewport\" content=\"width=device-width\"/>" +
                "</head><body >" +
                "<h1 class=\"mobldocs-section\">{{#items}}" +
                " {{sectionTitle}}" +
                ": {{subsectionTitle}}\n" +
                "</h1>" +
                "<h2 class=\"mobldocs-itemtitle\">{{{getTitle}}}</h2>\n" +
                "{{#hasSource}}\n" +
                "({{{source}}})\n" +
                "{{/hasSource}} {{#hasPlainText}}\n" +
                "{{{getPlainText}}}\n{{/hasPlainText}}" +
                " {{#hasHTMLText}}" +
                " {{{getHtmlText}}}" +
                " {{/hasHTMLText}}" +
                "{{/items}}\n" +
                "</body></html>";

        Mustache.Compiler c = Mustache.compiler();
        // The anonymous object exposes a single field, items, holding a one-element list, so the
        // items section runs once with the item as its context, and the other names resolve
        // against the item's fields or methods.
        String authtoriesHTML = c.compile(t).execute(new Object() {
            Object items = Arrays.asList(item);
        });

        // With a null base URL, relative links in the item's HTML have no base to resolve against.
        webView.loadDataWithBaseURL(null, authtoriesHTML, "text/html", "utf-8", null);
    }

    /**
     * Shares as plain text, with the item's title as subject and the body converted from HTML to
     * styled text; any exception is printed and swallowed, so the tap then has no visible effect.
     */
    protected void sendEmailWithContent(AggregateItem aggregateItem) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, aggregateItem.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(makeEmailText(aggregateItem)));
            startActivity(Intent.createChooser(intent, getString(R.string.device_choose_email_client)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same data model as the card template; the source link is joined into the template
     * text itself, outside Mustache, and only when the URL is not null or empty.
     */
    private String makeEmailText(AggregateItem item){

        String t =
                "<html><body >" +
                        "{{#items}} " +
                        ((item.getSourceURl() == null || item.getSourceURl().length() == 0) ? "" :
                                "<a href=\"" + item.getSourceURl() + "\">Click to view original article</a>\n") +
                        "{{#hasPlainText}}{{{getPlainText}}}\n{{/hasPlainText}}" +
                        " {{#hasHTMLText}}" +
                        " {{{getHtmlText}}}" +
                        " {{/hasHTMLText}}" +
                        "{{/items}}\n" +
                        "</body></html>";

        Mustache.Compiler c = Mustache.compiler();
        return c.compile(t).execute(new Object() {
                                Object items = Arrays.asList(item);
                            });

    }

    /**
     * Handles taps on links inside a card; every path returns true, so the web view itself never
     * navigates.
     */
    private class WebItemWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Web links open in the main activity's browser; this requires the host activity to be
            // a TPMainActivity, or the cast throws.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                TPMainActivity mainActivity = (TPMainActivity) getActivity();
                if (mainActivity != null) {
                    Uri uri = Uri.parse(url);
                    mainActivity.showWebBrowserWithArgs(uri);
                }
            } else if (url.startsWith("mailto:")) {
                // A mailto link becomes a send intent that carries the parsed recipient, subject,
                // cc and body.
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                i.putExtra(Intent.EXTRA_CC, mt.getCc());
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                startActivity(Intent.createChooser(i, getString(R.string.fpa_choose_email_client)));
                view.reload();
                return true;
            }

            // Links with any other scheme are dropped: the card stays as it is and nothing opens.
            return true;
        }
    }
}
