/*
 * Lists the visible items of the category named by the "categoryId" argument. onViewCreated looks
 * up the category, sets the title and adapter, and snapshots the visible items into items, which
 * categoryItemClicked indexes into. It also registers with DocumentFactory for data changes, and
 * onDestroyView removes that registration. A clicked subcategory with several visible items pushes
 * a new instance of this fragment. A subcategory holding exactly one visible document, or a
 * clicked document, opens through TPMainActivity with this category's identifier.
 */
package com.zalnolin.touchpoint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.OnDataChangedListener;
import com.zalnolin.touchpoint.controls.TPKnowledgeUICategoryAdapter;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;

/**
 * Fragment that displays a list of items in a category
 */
public class TPKnowledgeUICategoryFragment extends TPFragment implements OnDataChangedListener, TPKnowledgeUIItemClickedListener
{
    TPCategory category;
    ListView listView;
    View rootView;
    /**
     * Holds only visible items, in the order category.items() returns them. It stays null when the
     * category is not found.
     */
    TPIndexNode[] items;
    private TPKnowledgeUICategoryAdapter adapter;

    public TPKnowledgeUICategoryFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_ppd_category, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) rootView.findViewById(R.id.ppd_category_listview);

        // Registers as a data-change listener; onDestroyView removes the registration.
        DocumentFactory documentFactory = DocumentFactory.getInstance();
        if (documentFactory != null)
            documentFactory.addOnDataChangedListener(this);

        Bundle args = getArguments();
        if (args != null) {
            String categoryId = args.getString("categoryId");
            // If no category matches, the title, adapter and items are not set, but the toolbar is
            // still hidden below.
            category = TPCategory.categoryWithIdentifier(categoryId);
            if (category != null) {
                setTitle(category.title());
                adapter = new TPKnowledgeUICategoryAdapter(this, category);
                listView.setAdapter(adapter);
                ArrayList<TPIndexNode> visibleItems = new ArrayList<TPIndexNode>();
                for (TPIndexNode item : category.items())
                {
                    if (item.isVisible())
                        visibleItems.add(item);
                }
                items = visibleItems.toArray(new TPIndexNode[0]);
            }
            FMSNavigationController navigationController = getNavigationController();
            if (navigationController != null)
                navigationController.setToolbarHidden(true);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        DocumentFactory documentFactory = DocumentFactory.getInstance();
        if (documentFactory != null)
            documentFactory.removeOnDataChangedListener(this);
    }

    @Override
    public void updateFeatures() {

    }

    /**
     * The only data callback that acts: it refreshes the list through the adapter.
     */
    @Override
    public void showDocumentsList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void startInitData(boolean isLogin) {

    }

    @Override
    public void updateDocumentsList() {

    }

    @Override
    public void onErorr(String message) {

    }

    @Override
    public void itemClicked(TPIndexNode item)
    {
        TPMainActivity activity = (TPMainActivity)getFragmentActivity();
        if (item instanceof TPCategory) {
            TPCategory category = (TPCategory) item;
            // Zero visible items does nothing. One visible item that is not a document also does
            // nothing.
            TPIndexNode[] items = category.visibleItems().toArray(new TPIndexNode[0]);
            if (items.length > 1) {
                TPKnowledgeUICategoryFragment fragment = new TPKnowledgeUICategoryFragment();
                Bundle args = new Bundle();
                args.putString("categoryId", category.identifier());
                /* The category pushed has previous category's title at the top */
                args.putString("tp_twoline_top_name", this.category.title());
                fragment.setArguments(args);

                FMSNavigationController navigationController = getNavigationController();
                if (navigationController != null)
                    navigationController.push(fragment, true);
            } else if (items.length == 1) {
                TPIndexNode avItem = items[0];
                if (avItem instanceof TPDocument) {
                    TPDocument document = (TPDocument)avItem;
                    if (activity !=null)
                        activity.openDocument(document, this.category.identifier());
                }
            }
        } else if (item instanceof TPDocument) {
            TPDocument document = (TPDocument)item;
            if (activity !=null)
                activity.openDocument(document, this.category.identifier());
        }
    }

    /**
     * Indexes past the snapshot's end are ignored.
     */
    public void categoryItemClicked(int index) {
        if (index < items.length) {
            itemClicked(items[index]);
        }
    }

    @Override
    public void viewWillAppear(boolean animated)
    {
        super.viewWillAppear(animated);

        // The toolbar is hidden again on every appearance, and the activity is asked to make sure
        // the library is up to date.
        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null)
            navigationController.setToolbarHidden(true);
        TPMainActivity activity = (TPMainActivity)getLifecycleActivity();
        if (activity != null)
            activity.ensureLibraryIsUpdated();

    }

    @Override
    public void setTitle(String title)
    {
        // Without a navigation bar the title is not set. With the two-line flag on, the title is
        // set only when arguments exist, and the top line comes from "tp_twoline_top_name".
        if (getNavigationController() != null && getNavigationController().getNavigationBar() != null) {
            FMSNavigationItem item = getNavigationItem();
            if (getResources().getBoolean(R.bool.tp_use_twoline_title_view)) {
                TPMainActivity a = (TPMainActivity)getFragmentActivity();
                Bundle args = getArguments();
                if (args != null) {
                    String category = args.getString("tp_twoline_top_name");
                    if (a != null)
                        item.setTitleView(a.createTwoLineTitleView(category, title));
                }
            } else {
                item.setTitle(title);
            }
        }
    }
}
