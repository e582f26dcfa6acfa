/*
 * Searches the document library by title as the user types and lists the matches in a sorted list.
 * Text changes, the keyboard's search action and the field's left button all lead to search(),
 * which hands the typed text to one cached Filter. On a worker thread, the filter queries the
 * library and drops documents that are not ultimately available or are marked hidden from search.
 * It then publishes the rest into SearchResultAdapter, whose addAll re-sorts them by title and
 * then by first category title. Each row loads its thumbnail from a local file or downloads it
 * first, and tapping a row dismisses this fragment and then opens the document through the main
 * activity.
 */
package com.zalnolin.touchpoint.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.TPSearchTerm;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class TPSearchFragment extends TPFragment {

    private static final String TAG = "TPSearchFragment";
    private View rootView;

    private ListView listViewSearchResult;
    /**
     * Kept as a single instance so that successive requests go through the same Filter, which
     * replaces a pending request that has not run yet with the newer one; the adapter's getFilter
     * hands out a fresh filter on every call.
     */
    private Filter mFilter;

    /**
     * Minimum text length for automatic searching: typing "a" clears the list, while typing "ab"
     * starts a search.
     */
    private static final int mThreshold = 2;

    private FMSClearableEditText editTextSearch = null;
    private boolean isSetSortAZ = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_library_layout, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        final String title = getString(R.string.fpa_search_library);

        FMSNavigationBar navBar = (FMSNavigationBar) view.findViewById(com.zalnolin.fmslib.R.id.navigationBar);
        navBar.setTitle(title);

        ArrayList<FMSBarButtonItem> buttons = new ArrayList<>();
        Drawable closeDrawable = getResources().getDrawable(com.zalnolin.fmslib.R.drawable.fms_x);
        buttons.add(new FMSBarButtonItem(activity, closeDrawable, new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                FMSDevice.hideVirtualKeyboard(v);
                TPSearchFragment.this.dismiss(true, null);
            }
        }));
        navBar.setRightItems(buttons);

        listViewSearchResult = (ListView) rootView.findViewById(R.id.ListViewSearchResult);
        listViewSearchResult.setAdapter(new SearchResultAdapter(activity, android.R.layout.simple_list_item_1));
        // The tapped document is read from the adapter before dismissing, and the keyboard is
        // hidden and the document opened only in the dismissal completion, so the document opens
        // once this fragment is gone.
        listViewSearchResult.setOnItemClickListener((parent, v, position, id) -> {
            @SuppressWarnings("unchecked")
            TPDocument d = ((ArrayAdapter<TPDocument>) listViewSearchResult.getAdapter()).getItem(position);
            dismiss(true, () -> {
                FMSDevice.hideVirtualKeyboard(v);
                openDocument(d);
            });

        });

        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
        mainLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.fpa_audio_bg));

        // Set up the search result filter
        initFilter();
        // Set up the search text field
        initSearchEditText();

        // Must run after both init calls, because setText fires the text watcher, which needs
        // editTextSearch and mFilter to be set; a preset "term" of two or more characters may
        // therefore already start a search here, before the explicit check below.
        Bundle args = getArguments();
        if (args != null) {
            String defaultSearch = args.getString("term");
            if (defaultSearch != null) {
                editTextSearch.setText(defaultSearch);
            }
        }

        // With enough preset text the results appear straight away; otherwise the field takes
        // focus and the keyboard opens so the user can type.
        if (enoughToSearch()) {
            search();
        } else {
            editTextSearch.requestFocus();
            FMSDevice.showVirtualKeyboard(editTextSearch);
        }
    }

    /**
     * Must be called after the adapter is set on the list; if it is not, mFilter stays null and
     * search() only ever clears the list.
     */
    private void initFilter() {
        SearchResultAdapter adapter = (SearchResultAdapter) listViewSearchResult.getAdapter();
        if (adapter == null) {
            mFilter = null;
        } else {
            mFilter = adapter.getFilter();
        }
    }

    private void initSearchEditText() {
        editTextSearch = (FMSClearableEditText) rootView.findViewById(R.id.searchText);
        // The left button calls search() directly and so skips the length threshold; the right
        // button, the clear action, empties the result list.
        editTextSearch.setListenerLeft(v -> search());
        editTextSearch.setListenerRight(() -> {
            clearSearchResultList();
        });

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit either searches or clears, so the list never keeps results for text
                // shorter than mThreshold.
                if (enoughToSearch()) {
                    search();
                } else {
                    clearSearchResultList();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        editTextSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.v(FMSApplication.APP_LOG_TAG, "OnEditorAction: action" + actionId);
                // Only the search action starts a query, and it does so without the length check,
                // so a single character still searches; returning false also lets the editor's
                // default handling go ahead.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    FMSDevice.hideVirtualKeyboard(v);
                    search();
                }
                return false;
            }

        });
    }

    public boolean enoughToSearch() {
        Editable editable = editTextSearch.getText();
        // Null text counts as too short, so an empty field never searches automatically.
        return (editable != null && editable.length() >= mThreshold);
    }

    /**
     * Does nothing before the adapter exists and clears the list on empty text; otherwise it
     * starts an asynchronous filter run whose results arrive later in publishResults, not when
     * this method returns.
     */
    private void search() {
        SearchResultAdapter adapter = (SearchResultAdapter) listViewSearchResult.getAdapter();
        if (adapter == null) {
            return;
        }

        String searchTerm = "";
        Editable editable = editTextSearch.getText();
        if (editable != null) {
            searchTerm = editable.toString();
        }

        if (mFilter == null || searchTerm.isEmpty()) {
            clearSearchResultList();
        } else {
            mFilter.filter(searchTerm);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the current query again on returning to the fragment, so the list reflects the
        // library's current state.
        if (enoughToSearch()) {
            search();
        }
    }

    private void clearSearchResultList() {
        SearchResultAdapter adapter = (SearchResultAdapter) listViewSearchResult.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.clear();
    }

    public void openDocument(TPDocument document) {
        FragmentActivity activity = getLifecycleActivity();
        // Documents can only be opened through TPMainActivity; with any other activity, or none,
        // the call is silently dropped.
        if (activity == null || !(activity instanceof TPMainActivity)) {
            return;
        }
        TPMainActivity mainActivity = (TPMainActivity) activity;
        mainActivity.openDocument(document, null);
    }

    /**
     * Result adapter that sorts itself whenever documents are added, so the list keeps title order
     * whatever order the filter's set yields.
     */
    private class SearchResultAdapter extends ArrayAdapter<TPDocument> {

        private LayoutInflater mInflater;

        public SearchResultAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public void sort(Comparator<? super TPDocument> comparator) {
            super.sort(comparator);
        }

        @Override
        public void addAll(Collection<? extends TPDocument> collection) {
            super.addAll(collection);
            // Orders by title, and for equal titles by the title of the first category; a document
            // with no category comes first, because Boolean.compare(false, true) is -1 when only
            // the second document has one.
            this.sort((TPDocument object1, TPDocument object2) -> {

                int nameComparisonResult = object1.title().compareTo(object2.title());
                if (nameComparisonResult == 0) {
                    TPCategory[] array = new TPCategory[1];
                    // A null category set gives null, and so does an empty one, because toArray
                    // writes null into the slot after the last element when the array has room;
                    // the one-element array is shared, but the first value is read before the
                    // second call overwrites it.
                    TPCategory tpIndexNode1 = object1.categories() == null ? null : object1.categories().toArray(array)[0];
                    TPCategory tpIndexNode2 = object2.categories() == null ? null : object2.categories().toArray(array)[0];

                    if (tpIndexNode1 == null || tpIndexNode2 == null) {
                        nameComparisonResult = Boolean.compare(tpIndexNode1 != null, tpIndexNode2 != null);
                    } else {
                        nameComparisonResult = tpIndexNode1.title().compareTo(tpIndexNode2.title());
                    }
                }
                return nameComparisonResult;
            });
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {

            // A new filter on every call; the fragment keeps one of them in mFilter so that its
            // requests replace each other in order.
            return new SearchResultFilter();

        }

        /**
         * Cached view lookups stored as the row's tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            com.zalnolin.fmslib.ui.FMSTextView title;
            com.zalnolin.fmslib.ui.FMSTextView category;
            ImageView icon;
            ProgressBar iconProgress;
            TPDocument document;
        }

        @Override
        public View getView(int position, View conve,

                            ViewGroup parent) {
            // The inflater is created lazily from the parent's context when the first row is
            // built.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }
            ViewHolder holder;
            // A new row is inflated and its holder built once; a recycled row reuses the holder
            // stored in its tag.
            if (conve == null) {
                conve = mInflater.inflate(R.layout.search_library_list_item_icon_text, parent, false);

                holder = new ViewHolder();
                holder.title = (FMSTextView) conve.findViewById(R.id.Text);
                holder.title.setTextColor(conve.getContext().getResources().getColor(R.color.lancherTextColor));

                holder.category = (FMSTextView) conve.findViewById(R.id.CategoryText);
                holder.category.setTextColor(conve.getContext().getResources().getColor(R.color.lancherTextColor));
                holder.icon = (ImageView) conve.findViewById(R.id.Icon);
                holder.iconProgress = (ProgressBar) conve.findViewById(R.id.IconProgressBar);
                conve.setTag(holder);
            } else {
                holder = (ViewHolder) conve.getTag();
            }

            TPDocument document = getItem(position);

            holder.icon.setVisibility(View.VISIBLE);
            if (document != null) {
                TPAsset iconAsset = document.thumbnail();
                if (iconAsset != null) {
                    setImageFromAsset(iconAsset, holder.icon, holder.iconProgress);
                }
                holder.title.setText(document.title());

                // The category line shows the title of whichever element the set's iteration
                // yields first, or stays blank when there is none.
                Set<TPCategory> indexTree = document.categories();
                if (indexTree == null || indexTree.isEmpty()) {
                    holder.category.setText("");
                } else {
                    holder.category
                            .setText(((TPIndexNode) indexTree.toArray()[0]).title());
                }
                holder.document = document;
            }

            return conve;
        }

        /**
         * Shows the spinner, then either sets the icon at once from an existing local file or
         * starts a user-interactive download whose completion hides the spinner and sets the icon
         * on the UI thread. The completion checks for the file again, so a download that leaves no
         * file only hides the spinner.
         */
        private void setImageFromAsset(final TPAsset iconAsset, final ImageView icon, final ProgressBar progress) {
            progress.setVisibility(View.VISIBLE);

            Runnable completionRun = () -> {
                // Null when the fragment has detached during the download; then nothing is
                // updated.
                TPMainActivity mainActivity = (TPMainActivity) getLifecycleActivity();
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(() -> {
                        progress.setVisibility(View.GONE);
                        if (localAssetExists(iconAsset)) {
                            icon.setImageURI(iconAsset.localURL());
                        }

                    });
                }
            };

            if (localAssetExists(iconAsset)) {
                icon.setImageURI(iconAsset.localURL());
                progress.setVisibility(View.GONE);
            } else {
                iconAsset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, completionRun, null);
            }
        }

        /**
         * Reports whether the asset's local URL points to an existing file; a null asset, or any
         * exception while resolving the path, counts as not existing.
         */
        private boolean localAssetExists(TPAsset asset) {
            boolean localAssetExists = false;
            try {
                if (asset != null) {
                    File assetFile = new File(asset.localURL().getPath());
                    localAssetExists = assetFile.exists();
                }
            } catch (Exception e) {
                // Ignore any error here
            }
            return localAssetExists;
        }

        private class SearchResultFilter extends android.widget.Filter {

            /**
             * Runs on the Filter's worker thread and asks the library for documents whose title
             * contains the text, as an exact search term. Unwanted documents are first collected
             * into a separate set, so stdDocuments is not changed while it is being iterated. When
             * there is no library, values stays null and count stays 0.
             */
            @Override
            protected android.widget.Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                TPLibrary model = DocumentFactory.getInstance().library();
                if (model != null) {
                    Set<TPDocument> stdDocuments = model.documentsWithTitleContainingSearchTerm(new TPSearchTerm(constraint.toString(), TPSearchTerm.SearchType.SearchTypeExact));

                    Set<TPDocument> setToBeRemoved = new HashSet<>();
                    for (TPDocument oneDoc : stdDocuments) {
                        if (!oneDoc.isUltimatelyAvailable() || oneDoc.shouldHideFromSearchResults()) {
                            setToBeRemoved.add(oneDoc);
                        }
                    }
                    stdDocuments.removeAll(setToBeRemoved);

                    results.values = stdDocuments;
                    results.count = stdDocuments.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread; clearing first makes each run replace the list rather
                // than append to it, and addAll sorts the new results.
                clear();
                // values stays null when the filter found no library or failed on the typed text.
                if (results.values != null) addAll((Set<TPDocument>)results.values);
            }
        }
    }
}
