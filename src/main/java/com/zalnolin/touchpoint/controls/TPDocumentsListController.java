/*
 * Builds the document library view inside a given LinearLayout, with one inflated row per
 * displayed top-level category. Each row holds either a horizontal RecyclerView of child items
 * with nested expandable sub-rows, or a ListView of fixed height. fillWithContent reads the
 * library from DocumentFactory, fills each row through recursivelyAddACategoryRow, wires its
 * header in initItemLayout, and swaps the rows into the container through the given Handler. The
 * four animation fields are shared and are rebuilt by initAnimations for whichever layout is about
 * to animate, so each startAnimation follows a fresh initAnimations call. The update methods find
 * rows again by counting only the categories that shouldShowCategory keeps.
 */
package com.zalnolin.touchpoint.controls;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.documentlist.BaseDocumentSectionController;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPCategory.TPCategoryPresentationMode;
import com.zalnolin.touchpoint.model.TPLibrary;

import java.util.ArrayList;

public class TPDocumentsListController {

    protected final TPMainActivity activity;
    private final LinearLayout mContainer;
    /**
     * Obtained from BaseTargetInstance for this activity and container; it sets up each row's
     * section buttons, receives header open and close events, and scrolls rows.
     */
    private final BaseDocumentSectionController controllerDocumentSection;

    /**
     * Shared by every row and rebuilt by initAnimations, because each animation's listener
     * captures the one layout it was built for.
     */
    private Animation openCategory;
    private Animation closeCategory;
    private Animation openGroup;
    private Animation closeGroup;

    public TPDocumentsListController(TPMainActivity activity,
                                     LinearLayout container)
    {
        this.activity = activity;
        mContainer = container;
        controllerDocumentSection = BaseTargetInstance.getInstance().createBaseDocumentSectionController(activity, container);
    }
    
    /**
     * Fills contentLayout with the children of one category and returns nothing; for the default
     * presentation it recurses once per nesting level, passing depth + 1, and for any other
     * presentation it adds a single ListView. When finishWithAnimation is true, the new content
     * grows open instead of appearing at once.
     */
    private void recursivelyAddACategoryRow(final View rowView, final LinearLayout contentLayout, final OnDocumentClickListener documentClickListener, final TPCategory category, final int groupPosition, final int depth, boolean finishWithAnimation) {
        if (category.presentation() == TPCategoryPresentationMode.TPCategoryPresentationModeDefault) {
            // The category is a list of categories.
            OnCategoryClickListener categoryClickListener = (itemPosition, itemCategory, section) -> {
                if (itemPosition<0) {
                    LinearLayout subLayout = (LinearLayout) contentLayout.getChildAt(1);
                    initAnimations(subLayout);
                    // closeGroup's end listener removes subLayout from contentLayout, so the next
                    // expansion can again use child 1.
                    subLayout.startAnimation(closeGroup);
                } else {
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    LayoutParams paramsLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(paramsLayout);
                    contentLayout.addView(layout);
                    recursivelyAddACategoryRow(rowView, layout, documentClickListener, itemCategory, itemPosition, depth + 1, true);
                }
                LinearLayout rowLayoutSectionButtons = rowView.findViewById(R.id.DocumentManagerRowLayout);
                controllerDocumentSection.scrollToViewAllRowHeight(rowLayoutSectionButtons, 1);
                return false;
            };

            LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            RecyclerView childRecyclerView = new RecyclerView(activity);
            childRecyclerView.setLayoutManager(layoutManager);
            contentLayout.addView(childRecyclerView);
            LayoutParams paramsList1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            childRecyclerView.setLayoutParams(paramsList1);
            // The adapter receives this controller along with both click listeners, so taps on
            // items in the horizontal strip return to the lambda above.
            TPHorizontalChildAdapter adapter = new TPHorizontalChildAdapter(activity, category, groupPosition, documentClickListener, categoryClickListener, depth, this);
            childRecyclerView.setAdapter(adapter);

            // Display any immediate children of the category which are expanded.
            if (finishWithAnimation) {
                // GONE is set first; openGroup's start listener then makes the layout VISIBLE, so
                // it shows only once the scale-in begins.
                contentLayout.setVisibility(View.GONE);
                initAnimations(contentLayout); // Need to initialize contentLayout animation, otherwise openGroup will not work
                contentLayout.startAnimation(openGroup);
            } else {
                contentLayout.setVisibility(View.VISIBLE); // The default when first creating the document list
            }
            // Only the first child category that is both open and visible is expanded, because of
            // the break, so each level shows at most one nested sub-level. It uses the parent's
            // groupPosition and the caller's animation flag.
            for (TPCategory childCategory : category.allCategories()) {
                if (childCategory.isOpen() && childCategory.isVisible()){
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    LayoutParams paramsLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(paramsLayout);
                    contentLayout.addView(layout);
                    recursivelyAddACategoryRow(rowView, layout, documentClickListener, childCategory, groupPosition, depth + 1, finishWithAnimation);
                    break;
                }
            }
        } else {
            // Called after the list's content changes; it re-reads the adapter's current height in
            // dp and resizes the ListView to match.
            OnCategoryClickListener categoryClickListener = (itemPosition, itemCategory, section) -> {
                ListView childList = (ListView) contentLayout.getChildAt(0);
                TPCategoryListAdapter childAdapter = (TPCategoryListAdapter) childList.getAdapter();
                int currentListHeight = childAdapter.getCurrentListHeight();
                LayoutParams paramsList = (LayoutParams) childList.getLayoutParams();
                // A ListView that already has a parent should have layout params; this only guards
                // against a null value.
                if (paramsList==null) {
                    paramsList = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                }
                paramsList.height = FMSDevice.dpToPx(activity, currentListHeight);
                childList.setLayoutParams(paramsList);
                return false;
            };

            // Any presentation other than the default shows its children as a vertical list
            // instead of nested rows.
            TPCategoryListAdapter adapter = new TPCategoryListAdapter(activity, category, documentClickListener, categoryClickListener, 1);
            int currentListHeight = adapter.getCurrentListHeight();

            ListView childList = new ListView(activity);
            childList.setDivider(new ColorDrawable(0xffc0c0c0));
            childList.setDividerHeight(1);
            contentLayout.addView(childList);
            // The ListView has no layout params until addView gives it some, so this reads those
            // and, if null, falls back to MATCH_PARENT by 0.
            LayoutParams paramsList = (LayoutParams) childList.getLayoutParams();
            if (paramsList==null) {
                paramsList = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            }
            // The height is set explicitly from the adapter in dp, converted through
            // FMSDevice.dpToPx, instead of using wrap content.
            paramsList.height = FMSDevice.dpToPx(activity, currentListHeight);
            childList.setLayoutParams(paramsList);

            childList.setAdapter(adapter);
        }
    }

    /**
     * Builds every row first and only then posts a single task to the handler that clears the
     * container and adds the rows, so the old rows stay until the new set is complete. It returns
     * without any change when the library is null.
     */
    public void fillWithContent(Handler handler, OnDocumentClickListener documentClickListener) {
        TPLibrary library = DocumentFactory.getInstance().library();

        if (library == null)
            return;

        final LayoutInflater inflater = LayoutInflater.from(activity);
        final ArrayList<View> table = new ArrayList<>();

        // i counts every visible category, including ones that are skipped, so groupPosition is
        // the category's index in visibleCategories, not its position in the container.
        int i = 0;
        for (TPCategory category : library.visibleCategories()){
            if(shouldShowCategory(category)) {
                View rowView = inflater.inflate(R.layout.touchpoint_document_section_row, mContainer, false);
                // Adds 10 dp of top padding to each row, converted to pixels with the current
                // display metrics.
                rowView.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics()), 0, 0);
                LinearLayout contentLayout = rowView.findViewById(R.id.category_contents_root);
                recursivelyAddACategoryRow(rowView, contentLayout, documentClickListener, category, i, 1, false);
                initItemLayout(category, rowView, i);
                table.add(rowView);
            }
            ++i;
        }

        handler.post(() -> {
            mContainer.removeAllViews();
            for (View view: table){
                mContainer.addView(view);
            }
        });
    }

    /**
     * Keeps categories that have documents or subcategories, and always keeps the saved category
     * even when it is empty. The container index math in containerIndexOf and
     * updateSavedSectionInListView relies on this same rule.
     */
    private boolean shouldShowCategory(TPCategory category){
        
        return category.allDocuments().size() > 0 || category.allCategories().size() > 0 ||
                category.equals(TPCategory.savedCategory());
    }

    /**
     * Sets up a row's header: its visibility, title and title color, open state, tap handling and
     * the mask view. The content itself must already have been built, because the tap listener
     * reads contentLayout.getChildAt(0).
     */
    private void initItemLayout(TPCategory category, View rowView, int index){
        LinearLayout contentLayout = rowView.findViewById(R.id.category_contents_root);
        FMSTextView title = rowView.findViewById(R.id.TextViewDocumentName);
        ImageView disclose = rowView.findViewById(R.id.sectionBtnDisclose);
        LinearLayout rowLayoutSectionButtons = rowView.findViewById(R.id.DocumentManagerRowLayout);

        // A saved category that shouldShowCategory kept while empty still gets a row, but the row
        // stays GONE until it has content.
        if (category.allDocuments().size() > 0 || category.allCategories().size() > 0){
            rowView.setVisibility(View.VISIBLE);
        }else{
            rowView.setVisibility(View.GONE);
        }

        String titleText = category.title();
        controllerDocumentSection.initSectionBtns(category, (ViewGroup) rowView);

        // The content is shown according to the category's open state
        if (category.isOpen()){
            // Only the open state sets a disclosure image; a closed row keeps the image from the
            // row layout.
            contentLayout.setVisibility(View.VISIBLE);
            disclose.setImageResource(R.drawable.button_disclosure_open);
        }else{
            contentLayout.setVisibility(View.GONE);
        }

        if (titleText != null){
            title.setText(titleText);
            // The title shows the primary color while the content is open and black while it is
            // closed, and the tap listener keeps that rule.
            if (contentLayout.getVisibility() == View.VISIBLE) {
                int textColor = ContextCompat.getColor(activity, R.color.tpPrimaryColor);
                title.setTextColor(textColor);
            }
            else {
                int textColor = Color.BLACK;
                title.setTextColor(textColor);
            }
        }

        View maskView = rowView.findViewById(R.id.maskView);
        // Toggles the category. On open it shows the content, stores the open state, notifies the
        // section controller, and slides the content down. On close it stores the state and slides
        // the content up; the content stays VISIBLE until closeCategory's end listener hides it.
        OnClickListener  categoryListener = (categoryView) -> {
            if (category.presentation() == TPCategoryPresentationMode.TPCategoryPresentationModeDefault) {
                // The category is a list of categories.
                RecyclerView childRecyclerView = (RecyclerView) contentLayout.getChildAt(0);
                RecyclerView.Adapter rvAdapter = childRecyclerView.getAdapter();
                if (rvAdapter != null)
                    rvAdapter.notifyDataSetChanged();
            }
            if (contentLayout.getVisibility() == View.GONE){
                contentLayout.setVisibility(View.VISIBLE);
                category.setOpen(true);
                controllerDocumentSection.onHeaderOpenedEvent(true, categoryView);
                // The section buttons and the mask are brought above the content, which otherwise
                // could cover the header while it slides.
                rowLayoutSectionButtons.bringToFront();
                maskView.bringToFront();
                int textColor = ContextCompat.getColor(activity, R.color.tpPrimaryColor);
                title.setTextColor(textColor);
                initAnimations(contentLayout); // Need to initialize contentLayout animation, otherwise openCategory will not work
                contentLayout.startAnimation(openCategory);
            }else{
                rowLayoutSectionButtons.bringToFront();
                maskView.bringToFront();
                category.setOpen(false);
                controllerDocumentSection.onHeaderOpenedEvent(false, categoryView);
                int textColor = Color.BLACK;
                title.setTextColor(textColor);
                initAnimations(contentLayout); // Need to initialize contentLayout animation, otherwise closeCategory will not work
                contentLayout.startAnimation(closeCategory);
            }
            rowLayoutSectionButtons.invalidate();
        };

        // Only available categories respond to taps, and only when the library is not in
        // show-all-expanded mode; unavailable ones stay covered by the visible mask.
        if (category.isAvailable()) {
            if (!DocumentFactory.getInstance().isShowAllExpanded()) {
                rowLayoutSectionButtons.setOnClickListener(categoryListener);
            }
            maskView.setVisibility(View.GONE);
        } else {
            maskView.setVisibility(View.VISIBLE);
        }

        // Tags the header with the category identifier so the row can later be matched to its
        // category.
        rowLayoutSectionButtons.setTag(category.identifier());

        // Keep the mask view covering the whole row height.
        rowView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Keeps the mask the size of the row's current height; for a row laid out from top 100
            // to bottom 340, the mask spans 0 to 240.
            maskView.setTop(0);
            maskView.setBottom(bottom - top);
        });

    }

    /**
     * Replaces all four animation fields with new objects whose listeners capture contentLayout.
     * An animation already running keeps its own listener, so calling this again for another
     * layout does not redirect that animation.
     */
    private void initAnimations(final ViewGroup contentLayout){
        // Slides the content in from one full height above its own position to its resting place
        // over 200 ms, and keeps the final position.
        openCategory = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );

        openCategory.setDuration(200);
        openCategory.setFillAfter(true);
        openCategory.setFillBefore(true);
        openCategory.setFillEnabled(true);

        // Slides the content up by its full height; fillAfter is false because the end listener
        // sets the layout GONE.
        closeCategory = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f
        );

        closeCategory.setDuration(200);
        closeCategory.setFillAfter(false);
        closeCategory.setFillBefore(true);
        closeCategory.setFillEnabled(true);

        closeCategory.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Scales only the height from 0 to 1 around pivot (0, 0), so a nested level grows downward
        // from its top edge over 300 ms.
        openGroup = new ScaleAnimation(
                1.0f, 1.0f, 0.0f, 1.0f,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0
        );
        openGroup.setDuration(300);
        openGroup.setFillAfter(false);
        openGroup.setFillBefore(true);
        openGroup.setFillEnabled(true);

        openGroup.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                contentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Shrinks the height to 0 toward the top edge. fillAfter keeps it collapsed until the end
        // listener detaches the layout from its parent.
        closeGroup = new ScaleAnimation(
                1.0f, 1.0f, 1.0f, 0.0f,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0
        );
        closeGroup.setDuration(300);
        closeGroup.setFillAfter(true);
        closeGroup.setFillBefore(true);
        closeGroup.setFillEnabled(true);

        closeGroup.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LinearLayout rootLayout = (LinearLayout)contentLayout.getParent();
                rootLayout.removeView(contentLayout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Re-runs section button setup for the row of the category at categoryIndex in
     * visibleCategories. The bounds check keeps the get call in range, and a null child of the
     * container ends the call.
     */
    public void updateSectionInListView(int categoryIndex){
        TPLibrary library = DocumentFactory.getInstance().library();
        View view = library != null ? mContainer.getChildAt(containerIndexOf(library, categoryIndex)) : null;
        if (view != null && library != null && library.visibleCategories().size() > categoryIndex){
            TPCategory category = library.visibleCategories().get(categoryIndex);
            controllerDocumentSection.initSectionBtns(category, (ViewGroup) view);
        }
    }

    /**
     * Turns an index in visibleCategories into a container child index by counting the shown
     * categories before it. For [A shown, B skipped, C shown] and categoryIndex 2, A adds 1, B
     * adds nothing, and the loop stops at C, so the result is 1, the second row.
     */
    private int containerIndexOf(TPLibrary library, int categoryIndex) {
        int rowIndex = 0;
        int i = 0;
        for (TPCategory category : library.visibleCategories()) {
            if (i++ >= categoryIndex)
                break;
            if (shouldShowCategory(category))
                ++rowIndex;
        }
        return rowIndex;
    }

    /**
     * Refreshes a row whose content holds a RecyclerView at child 0, as the default presentation
     * builds it; a null row is ignored.
     */
    public void updateDocumentsInCategoryView(View rowView){
        if (rowView == null)
            return;

        LinearLayout contentLayout = rowView.findViewById(R.id.category_contents_root);
        RecyclerView recyclerView = (RecyclerView) contentLayout.getChildAt(0);
        if(recyclerView != null){
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            contentLayout.invalidate();
        }
    }

    /**
     * Updates the rows of every visible category equal to the given one. It shows a row only if
     * that category has documents, then refreshes the row's items.
     */
    public void updateSavedSectionInListView(TPCategory category){
        TPLibrary library = DocumentFactory.getInstance().library();
        if (library == null)
            return;

        int index = 0;
        for (TPCategory visibleCategory : library.visibleCategories()) {
            // The loop does not stop at the first match, so every equal category's row is updated.
            // The index counts only categories that have a row in the container.
            if (visibleCategory.equals(category)) {
                // index is read before it is incremented, so it equals the number of shown
                // categories that come before this one.
                View rowView = mContainer.getChildAt(index);
                if (rowView != null) {
                    rowView.setVisibility(visibleCategory.allDocuments().size() > 0 ? View.VISIBLE : View.GONE);
                    updateDocumentsInCategoryView(rowView);
                }
            }

            if (shouldShowCategory(visibleCategory))
                ++index;
        }
    }

}
