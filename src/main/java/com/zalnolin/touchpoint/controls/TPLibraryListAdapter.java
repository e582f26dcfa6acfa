/*
 * RecyclerView adapter for a library list whose last entry is an "add" placeholder. setSourceList
 * appends an empty item, and getItemViewType treats the last position as the placeholder, leaving
 * only the other positions to be bound with data. Row, image and info taps report the item at the
 * adapter position read at click time, while a placeholder tap calls onLibraryAddClick. sourceList
 * starts null, so setSourceList must run before the list asks for a count.
 */
package com.zalnolin.touchpoint.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPLibraryListItem;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TPLibraryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<TPLibraryListItem> sourceList;
    private final RequestManager requestManager;
    private final LibraryClickListener listener;

    public TPLibraryListAdapter(RequestManager requestManager, LibraryClickListener listener) {
        this.requestManager = requestManager;
        this.listener = listener;
    }

    /**
     * Appends the placeholder to the caller's own list, so that list must be mutable. Passing the
     * same list twice adds two placeholders. No change notification is sent here.
     */
    public void setSourceList(List<TPLibraryListItem> sourceList) {
        this.sourceList = sourceList;
        this.sourceList.add(new TPLibraryListItem());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == LibraryViewType.NORMAL.ordinal()) {
            View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_list_item, parent, false);
            RecyclerView.ViewHolder viewHolder = new LibItemViewHolder(listItem, listener);
            return viewHolder;
        }
        else {
            View addItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_add_placeholder_list_item, parent, false);
            LibAddItemViewHolder viewHolder = new LibAddItemViewHolder(addItem, listener);
            return viewHolder;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The placeholder is found by position, not by content. For example, with three libraries
        // the size is 4 and position 3 is the placeholder.
        if (position == sourceList.size() - 1) {
            return LibraryViewType.ADD_PLACEHOLDER.ordinal();
        }
        else {
            return LibraryViewType.NORMAL.ordinal();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Placeholder positions bind nothing, because LibAddItemViewHolder has no bind step.
        if (position < getItemCount()) {
            int viewType = getItemViewType(position);
            if (viewType == LibraryViewType.NORMAL.ordinal()) {
                ((LibItemViewHolder)holder).bind(sourceList.get(position));
            }
        }
    }

    @Override
    public int getItemCount() {
        return sourceList.size();
    }

    class LibItemViewHolder extends RecyclerView.ViewHolder {

        final ImageView ivLogo;
        final FMSTextView textViewTitle, textViewSubsCount, textViewLastUpdated, textViewLikesCount;

        public LibItemViewHolder(@NonNull View itemView, final LibraryClickListener listener) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.ivLibraryLogo);
            textViewTitle = itemView.findViewById(R.id.tvLibraryTitle);
            textViewSubsCount = itemView.findViewById(R.id.tvLibrarySubsText);
            textViewLastUpdated = itemView.findViewById(R.id.tvLibraryLastUpdateText);
            textViewLikesCount = itemView.findViewById(R.id.tvLibraryLikeText);

            // The position is read at click time. It can be NO_POSITION (-1) during a removal or
            // layout change, and such clicks are ignored.
            View.OnClickListener clickListener = view -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onLibraryClick(sourceList.get(pos));
            };

            itemView.setOnClickListener(clickListener);

            // Only direct ImageView children of the row root get the row listener. Images nested
            // deeper do not.
            ViewGroup adapterRootView = (ViewGroup) itemView;
            for (int i = 0; i < adapterRootView.getChildCount(); i++) {
                View imageView = adapterRootView.getChildAt(i);
                if (imageView instanceof ImageView) {
                    imageView.setOnClickListener(clickListener);
                }
            }

            View ivInfo = itemView.findViewById(R.id.ivLibraryInfo);
            // Set after the loop, so if the info icon is a direct ImageView child, this listener
            // replaces the row listener on it.
            ivInfo.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onLibraryInfoClick(sourceList.get(pos));
            });
        }

        private void bind(TPLibraryListItem libItem) {
            // With no RequestManager, the logo is left as the view already shows it.
            if (requestManager != null) {
                requestManager.load(libItem.getBackgroundImage()).into(ivLogo);
            }
            textViewTitle.setText(libItem.getTitle());
            textViewSubsCount.setText(String.valueOf(libItem.getSubscriberCount()));
            textViewLikesCount.setText(String.valueOf(libItem.getLikeCount()));
            textViewLastUpdated.setText(getReadableLastUpdateString(libItem.getLastUpdate()));
        }

        /**
         * The largest whole unit wins. For example, 90 minutes gives "1h" and 30 hours gives "1d".
         * Under one minute, or a future timestamp (negative diff), gives "now".
         */
        private String getReadableLastUpdateString(String lastUpdate) {
            Date d = FMSDate.dateFromISO8601String(lastUpdate, new Date());

            Date now = new Date();
            long diff = now.getTime() - d.getTime();
            long diffMinutes  = TimeUnit.MILLISECONDS.toMinutes(diff);
            long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
            long diffDays = TimeUnit.MILLISECONDS.toDays(diff);

            if (diffDays > 0) return diffDays + "d";
            if (diffHours > 0) return diffHours + "h";
            if (diffMinutes > 0) return diffMinutes + "m";

            return "now";
        }
    }

    /**
     * Static, so it cannot reach sourceList. It only forwards taps on its root to
     * onLibraryAddClick.
     */
    static class LibAddItemViewHolder extends RecyclerView.ViewHolder {

        final ViewGroup rootView;

        public LibAddItemViewHolder(@NonNull View itemView, final LibraryClickListener listener) {
            super(itemView);
            rootView = itemView.findViewById(R.id.constrLayRootAddLib);
            rootView.setOnClickListener(view -> listener.onLibraryAddClick());
        }
    }

    public interface LibraryClickListener {
        void onLibraryClick(TPLibraryListItem library);
        void onLibraryInfoClick(TPLibraryListItem library);
        void onLibraryAddClick();
    }

    /**
     * The enum ordinals serve as the view type integers, so onCreateViewHolder and getItemViewType
     * agree only while both use these ordinals.
     */
    enum LibraryViewType {
        NORMAL, ADD_PLACEHOLDER
    }
}
