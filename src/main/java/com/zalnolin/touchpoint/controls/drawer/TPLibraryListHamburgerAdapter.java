/*
 * Feeds a list of drawer entries to a list view and picks one of three row layouts from each
 * item's type. getItemViewType returns the type's enum ordinal and getViewTypeCount returns the
 * number of enum values, so rows are recycled only among items of the same type. getView inflates
 * a row and its holder once, stores the holder in the view's tag, and on reuse only rebinds the
 * title.
 */
package com.zalnolin.touchpoint.controls.drawer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnolin.touchpoint.R;

import java.util.List;

public class TPLibraryListHamburgerAdapter extends ArrayAdapter<TPLibraryListHamburgerItem> {

    /**
     * getCount and getItem read this list directly.
     */
    private final List<TPLibraryListHamburgerItem> listItem;

    /**
     * Each constant's ordinal is used as the view type id, so reordering or adding constants
     * changes the ids handed to the list.
     */
    public static enum ItemType {
        HEADER,
        ITEM,
        LOGOUT
    }

    public TPLibraryListHamburgerAdapter(Context context, List<TPLibraryListHamburgerItem> listItem) {
        super(context, R.layout.drawer_right_item, listItem);
        this.listItem = listItem;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public TPLibraryListHamburgerItem getItem(int position) {
        return listItem.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder;

        TPLibraryListHamburgerItem item = getItem(position);

        // The type picks the layout only when a new row is inflated; a recycled convertView comes
        // from a row of this same type, because the list matches views by getItemViewType.
        int type = getItemViewType(position);

        if (convertView == null) {
            View view;

            if (type == ItemType.HEADER.ordinal()) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_right_item_header, parent, false);
                holder = new BaseViewHolder(view);
                holder.bind(item);

            } else if (type == ItemType.LOGOUT.ordinal()) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_right_item, parent, false);
                // Logout rows get their restyling once, at creation; it stays with the recycled
                // view because only logout rows reuse it.
                holder = new ItemViewHolder(view);
                ((ItemViewHolder) holder).setAsLogoutButton();
                holder.bind(item);

            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_right_item, parent, false);
                holder = new ItemViewHolder(view);
                holder.bind(item);
            }

            convertView = view;
            // The holder kept in the tag lets reuse skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
            holder.bind(item);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    /**
     * It is non-static so that it can reach the adapter's getContext for the color resource.
     */
    public class ItemViewHolder extends BaseViewHolder {

        public ItemViewHolder(View view) {
            super(view);
        }

        /**
         * Colors the title, stretches it to full width and centers its text.
         */
        public void setAsLogoutButton() {
            titleTextView.setTextColor(getContext().getResources().getColor(R.color.tpPrimaryColor));
            titleTextView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            titleTextView.setGravity(Gravity.CENTER);
        }
    }

    public static class BaseViewHolder {

        protected final View rootView;
        protected final TextView titleTextView;

        public BaseViewHolder(View view) {
            rootView = view;
            // Both the header and item layouts need a view with id itemTitle, or bind dereferences
            // a null view.
            titleTextView = rootView.findViewById(R.id.itemTitle);
        }

        public void bind(TPLibraryListHamburgerItem item) {
            titleTextView.setText(item.getTitleText());
        }
    }
}
