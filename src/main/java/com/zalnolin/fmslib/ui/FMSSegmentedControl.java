/*
 * Draws a horizontal row of tappable text segments and tracks which one is selected. Two parallel
 * lists, items for titles and buttons for FMSTextView views, stay the same length and order, and
 * position i in each matches child view i. insertSegment adds to both lists and the layout, then
 * restyles every button. One shared click listener maps the tapped view to its index, selects it
 * through setSelectedSegmentIndex and notifies the listener. In momentary mode it clears the
 * selection again 100 ms later.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;

public class FMSSegmentedControl extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(FMSSegmentedControl segmentControl);
    }

    /**
     * Marks that no segment is selected; setSelectedSegmentIndex turns any out-of-range index into
     * this value.
     */
    public final static int FMSSegmentedControlNoSegment = -1;

    protected ArrayList<String> items;
    protected ArrayList<FMSTextView> buttons;
    private int selectedSegmentIndex = FMSSegmentedControlNoSegment;
    private boolean isMomentary = false;

    private OnValueChangedListener onValueChangedListener;

    /**
     * Each title is inserted at its own array position, so {"A", "B"} gives A at 0 and B at 1.
     */
    public FMSSegmentedControl(String[] strings, Context context) {
        this(context);
        for (int i = 0; i < strings.length; i++) {
            insertSegment(strings[i], i);
        }
    }

    public FMSSegmentedControl(Context context) {
        this(context, null);
    }

    public FMSSegmentedControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSSegmentedControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setOrientation(LinearLayout.HORIZONTAL);
        items = new ArrayList<String>();
        buttons = new ArrayList<FMSTextView>();

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.FMSSegmentedControl, defStyleAttr, 0);

        String item;
        // Titles are read in order from item0 to item4, and reading stops at the first one that is
        // missing, so item2 is ignored when item1 is absent.
        if ((item = a.getString(R.styleable.FMSSegmentedControl_item0)) != null) {
            insertSegment(item, 0);
            if ((item = a.getString(R.styleable.FMSSegmentedControl_item1)) != null) {
                insertSegment(item, 1);
                if ((item = a.getString(R.styleable.FMSSegmentedControl_item2)) != null) {
                    insertSegment(item, 2);
                    if ((item = a.getString(R.styleable.FMSSegmentedControl_item3)) != null) {
                        insertSegment(item, 3);
                        if ((item = a.getString(R.styleable.FMSSegmentedControl_item4)) != null) {
                            insertSegment(item, 4);
                        }
                    }
                }
            }
        }
        // The selection is applied only after the segments exist, so the index is checked against
        // the real count; the default of -1 leaves nothing selected.
        setSelectedSegmentIndex(a.getInteger(R.styleable.FMSSegmentedControl_selectedSegmentIndex, FMSSegmentedControlNoSegment));
        setIsMomentary(a.getBoolean(R.styleable.FMSSegmentedControl_isMomentary, false));
        a.recycle();
    }

    public int numberOfSegments() {
        return items.size();
    }

    @Deprecated // Use getSelectedSegmentIndex instead
    public int selectedSegmentIndex() {
        return this.selectedSegmentIndex;
    }

    public int getSelectedSegmentIndex() {
        return this.selectedSegmentIndex;
    }

    public void setSelectedSegmentIndex(int index) {
        // With 3 segments, both 3 and -5 become -1, which leaves every segment enabled with the
        // normal tint.
        if (index < 0 || index >= numberOfSegments()) {
            index = FMSSegmentedControlNoSegment;
        }

        selectedSegmentIndex = index;

        for (int i = 0; i < items.size(); i++) {
            FMSTextView textView = buttons.get(i);
            // The selected segment is disabled so tapping it again fires no click and no second
            // onValueChanged.
            if (i == index) {
                textView.setEnabled(false);
                textView.setTextColor(getResources().getColor(R.color.fmsSegmentedControlSelectedTint));
            } else {
                textView.setEnabled(true);
                textView.setTextColor(getResources().getColor(R.color.fmsSegmentedControlTint));
            }
        }
    }

    /**
     * Called after every insert because an insert can change which button is first or last; it
     * also resets each button to enabled with the normal tint, while selectedSegmentIndex keeps
     * its value.
     */
    private void updateSegmentStyles() {
        for (int i = 0; i < buttons.size(); i++) {
            FMSTextView v = buttons.get(i);
            // With 3 buttons this gives left, middle and right backgrounds; with 2 it gives left
            // and right.
            int backgroundResource = i == 0 ?
                    R.drawable.fmssegmentedcontrol_left :
                    (i == buttons.size() - 1 ?
                            R.drawable.fmssegmentedcontrol_right :
                            R.drawable.fmssegmentedcontrol_middle);

            // A lone button is both first and last, so it gets the single background instead of
            // the left one.
            if (buttons.size() == 1) {
                backgroundResource = R.drawable.fmssegmentedcontrol_single;
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            lp.height = getResources().getDimensionPixelSize(R.dimen.fmsSegmentedControlHeight);
            v.setBackgroundResource(backgroundResource);
            v.setLayoutParams(lp);
            v.setText(items.get(i));
            v.setAllCaps(false);
            // Ids run consecutively from R.id.segment0, and the tag holds the position; doClick
            // matches views by identity and does not read the tag.
            v.setId(R.id.segment0 + i);
            v.setEnabled(true);
            v.setPadding(2, 2, 2, 2);
            v.setTextColor(getResources().getColor(R.color.fmsSegmentedControlTint));
            v.setTypeface(Typeface.SANS_SERIF);
            v.setTag(i);
            v.setOnClickListener(onClickListener);
            v.setGravity(Gravity.CENTER);
        }
    }

    private final FMSDebouncingOnClickListener onClickListener = new FMSDebouncingOnClickListener() {
        public void doClick(View v) {
            boolean didMakeSelection = false;

            // The tapped view's index is found by comparing object identity against buttons.
            for (int i = 0; i < buttons.size(); i++) {
                if (buttons.get(i) == v) {
                    setSelectedSegmentIndex(i);
                    didMakeSelection = true;
                    break;
                }
            }

            // A view that is not one of the buttons clears the selection and does not notify the
            // listener.
            if (!didMakeSelection) {
                setSelectedSegmentIndex(FMSSegmentedControlNoSegment);
            } else {
                if (onValueChangedListener != null) {
                    onValueChangedListener.onValueChanged(FMSSegmentedControl.this);
                }
            }

            // The listener has already been told about the selection; clearing it 100 ms later
            // runs through setSelectedSegmentIndex only, so no second notification fires.
            if (isMomentary) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSelectedSegmentIndex(FMSSegmentedControlNoSegment);
                    }
                }, 100);
            }
        }
    };

    public void insertSegment(String title, int index) {
        // Out-of-range indices are clamped: with 2 segments, -3 becomes 0 and 7 becomes 2, which
        // appends.
        if (index < 0) {
            index = 0;
        } else if (index > items.size()) {
            index = items.size();
        }

        items.add(index, title);

        FMSTextView button = new FMSTextView(getContext());
        buttons.add(index, button);
        // The view goes in at the same index as the list entries, which keeps the children in line
        // with items and buttons.
        addView(button, index);

        updateSegmentStyles();
    }

    /**
     * Both lists are replaced together with the child views, so the parallel indexing still holds
     * with zero segments.
     */
    public void removeAllSegments() {
        removeAllViews();

        items = new ArrayList<String>();
        buttons = new ArrayList<FMSTextView>();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    public boolean getIsMomentary() {
        return isMomentary;
    }

    /**
     * The flag is read on the next click only and does not change the current selection.
     */
    public void setIsMomentary(boolean isMomentary) {
        this.isMomentary = isMomentary;
    }
}
