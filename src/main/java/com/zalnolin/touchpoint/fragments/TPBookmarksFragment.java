package com.zalnolin.touchpoint.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPBookmark;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.TPBookmarksItem;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Full-screen list of the library's bookmarks, sortable by title or by date added, with an
 * explanatory placeholder when there are none.
 */
public class TPBookmarksFragment extends TPFragment {
	private static final String TAG = "BookmarkActivity";

	private ListView listViewBookmarks;
	private LinearLayout layoutNoBookmarks;
	private FMSSegmentedControl segmentedControl;
	private FMSButton buttonDone;
	private View rootView;
	/**
	 * True sorts by document title A to Z (segment 0); false sorts newest first by date added.
	 */
	private boolean isSetSortAZ = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.bookmarks_layout, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final FragmentActivity activity = this.getLifecycleActivity();
		if (activity == null) {
			return;
		}

		String title = getString(R.string.fpa_bookmarks);

		// Setup the action bar for this activity.
		FMSNavigationBar navigationBar = view.findViewById(com.zalnolin.fmslib.R.id.navigationBar);
		navigationBar.setTitle(title);

		ArrayList<FMSBarButtonItem> items = new ArrayList<FMSBarButtonItem>();
		FMSBarButtonItem doneButton = new FMSBarButtonItem(activity, getResources().getDrawable(com.zalnolin.fmslib.R.drawable.fms_x), new FMSDebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				TPBookmarksFragment.this.dismiss(true, null);
			}
		});
		items.add(doneButton);
		navigationBar.setRightItems(items);

		// Get the list view of bookmarked documents and populate its adapter with
		// the bookmarks
		listViewBookmarks = (ListView) rootView.findViewById(R.id.ListViewBookmarks);
		// The adapter is created empty; the later methods fill it and all of them return early
		// while no adapter is set.
		listViewBookmarks.setAdapter(new BookmarksAdapter(activity, android.R.layout.simple_list_item_1));

		segmentedControl = (FMSSegmentedControl) rootView.findViewById(R.id.segmentedControlSort);
		segmentedControl.setOnValueChangedListener(new FMSSegmentedControl.OnValueChangedListener() {
			@Override
			public void onValueChanged(FMSSegmentedControl control) {
				// Any segment other than index 0 selects the date-added ordering.
				isSetSortAZ = (control.getSelectedSegmentIndex() == 0);
				sort();
			}
		});

		layoutNoBookmarks = (LinearLayout) rootView.findViewById(R.id.LayoutNoBookmarks);

		// Runs before the list is filled, so it sorts nothing here; onResume sorts again after the
		// list is loaded.
		sort();

		// Update the current bookmarks
		updateBookmarksList();

		// Set view states
		setStateForLayouts();

		// Add smart info
		setSpannableTextForNoBookmarks();

		listViewBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read from the adapter at click time, so it follows the current sort
				// order.
				TPBookmark bookmark = (TPBookmark) listViewBookmarks.getAdapter().getItem(position);
				// If we're launching a document, dismiss the bookmarks view.
				dismiss(true, () -> {
					openDocument(bookmark.document());
				});
			}
		});
	}

	/**
	 * Embeds the icon as a span to the text in the TextView for no bookmarks
	 */
	private void setSpannableTextForNoBookmarks() {
		FMSTextView desc = (FMSTextView) rootView.findViewById(R.id.TextNoBookmarks);

		// set drawable image
		String placeholder = "   ";
		String textString = "Bookmark frequently used content with the "
				+ placeholder + " and it will show up here for easy access.";
		SpannableStringBuilder builder = new SpannableStringBuilder(textString);

		// build image from the same image used in the actionbar
		TPBookmarksItem bookmarkItem = new TPBookmarksItem();
		Drawable myIcon = getResources().getDrawable(bookmarkItem.getIcon());
		myIcon.setColorFilter(getResources().getColor(R.color.tpSecondaryColor), PorterDuff.Mode.SRC_IN);
		int width = myIcon.getMinimumWidth();
		int height = myIcon.getMinimumHeight();

		// Bounds must be set explicitly or ImageSpan draws the drawable with zero size.
		myIcon.setBounds(new Rect(0, 0, width, height));
		ImageSpan image = new ImageSpan(myIcon);
		/*
		 "Bookmark frequently used content with the [bookmark icon] and it will show up here for easy access."
		 "012345678901234567890123456789012345678901"
		  0000000000111111111122222222223333333333
		 */
		builder.setSpan(image, 42, 45, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		desc.setText(builder, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Rebuilds from the library on every resume so bookmarks added or removed elsewhere show up,
	 * then re-sorts.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Update the list of bookmarks
		updateBookmarksList();

		// Then show or hide layouts accordingly
		setStateForLayouts();

		// Sort the bookmarks
		sort();
	}

	/**
	 * Loads the no bookmarks view if we have no bookmarks, otherwise, loads the
	 * listview of bookmarks
	 */
	private void setStateForLayouts() {
		RelativeLayout bkmkMainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
		FragmentActivity activity = getLifecycleActivity();
		if (activity != null) {
			bkmkMainLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.fpa_audio_bg));
		}


		// An absent or empty adapter shows the no-bookmarks text and hides the sort control, since
		// there is nothing to sort.
		BookmarksAdapter bookmarksAdapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
		if (bookmarksAdapter == null || bookmarksAdapter.isEmpty()) {
			layoutNoBookmarks.setVisibility(View.VISIBLE);
			segmentedControl.setVisibility(View.GONE);
			listViewBookmarks.setVisibility(View.GONE);
		}
		else {
			layoutNoBookmarks.setVisibility(View.GONE);
			segmentedControl.setVisibility(View.VISIBLE);
			listViewBookmarks.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sorts the bookmarks list according to the isSetSortAZ state variable
	 */
	private void sort() {
		BookmarksAdapter adapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
		if (adapter == null) {
			return;
		}

		if (isSetSortAZ) {
			adapter.sort((a, b) -> {
				TPDocument documentA = a.document();
				TPDocument documentB = b.document();

				// Lower-casing makes the title order case-insensitive; a null title or document
				// here throws.
				return documentA.title().toLowerCase().compareTo(documentB.title().toLowerCase());
			});
		}
		else {
			// b is compared against a, giving newest bookmarks first.
			adapter.sort((a, b) -> b.dateAdded().compareTo(a.dateAdded()));
		}
	}

	/**
	 * Updates the list of bookmarks
	 */
	private void updateBookmarksList() {
		BookmarksAdapter bookmarkAdapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
		if (bookmarkAdapter == null) {
			return;
		}


		// Cleared first so repeated calls never duplicate rows; with no library the list stays
		// empty.
		bookmarkAdapter.clear();
		TPLibrary library = DocumentFactory.getInstance().library();
		if (library != null) {
			bookmarkAdapter.addAll(TPBookmark.bookmarksForLibrary(library));
		}
	}

	/**
	 * Logs an analytics entry and opens the document in the main activity
	 **/
	public void openDocument(final TPDocument document) {
		LinkedHashMap<String, String> analyticsData = new LinkedHashMap<String, String>();
		analyticsData.put("identifier", document.identifier());
		FMSAnalyticsManager.addEntry("document was opened from bookmarks", analyticsData);

		// The cast assumes this fragment is hosted by TPMainActivity.
		TPMainActivity activity = (TPMainActivity) getLifecycleActivity();

		if (activity != null) {
			activity.openDocument(document, null);
		}
	}


	private class BookmarksAdapter extends ArrayAdapter<TPBookmark> {
		private LayoutInflater mInflater;

		public BookmarksAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public void sort(Comparator<? super TPBookmark> comparator) {
			super.sort(comparator);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Create a view holder for this row
			ViewHolder holder;

			// Create an inflater if we do not have one
			if (mInflater == null) {
				// The inflater is created once from the parent's context and reused for every row.
				mInflater = LayoutInflater.from(parent.getContext());
			}

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bookmarks_list_item_icon_text, parent, false);
				holder = new ViewHolder();
				holder.title = (FMSTextView) convertView.findViewById(R.id.Text);
				// Colours are applied only when a row is first inflated; recycled rows keep them.
				holder.title.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
				holder.data = (FMSTextView) convertView.findViewById(R.id.DataText);
				holder.data.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
				holder.icon = (ImageView) convertView.findViewById(R.id.Icon);
				holder.iconProgress = (ProgressBar) convertView.findViewById(R.id.IconProgressBar);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			TPBookmark bookmark = this.getItem(position);

			if (bookmark != null) {
				// A recycled row is cleared first so it never keeps the previous document's image.
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(null);
				holder.icon.setTag(null);
				holder.iconProgress.setVisibility(View.GONE);
				TPDocument doc = bookmark.document();
				if (doc != null) {
					TPAsset asset = doc.thumbnail();
					if (asset != null) {
						setImageFromAsset(asset, holder.icon, holder.iconProgress);

					}
				}
				// The title is read outside the null check on the document above, so a bookmark
				// without a document throws here.
				holder.title.setText(bookmark.document().title());

				// The format uses the device's default locale and is rebuilt for every row.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
				holder.data.setText(dateFormat.format(bookmark.dateAdded()));
			}

			holder.bookmark = bookmark;
			return convertView;
		}

		private void setImageFromAsset(TPAsset asset, ImageView view, ProgressBar progress) {
			progress.setVisibility(View.VISIBLE);
			view.setTag(asset);

			/*
			 ** If the thumbnail image asset has already been downloaded
			 ** displayed it immediately. Otherwise start a download
			 ** request to fetch the image.
			 */
			if (localAssetExists(asset)) {
				view.setImageURI(asset.localURL());
				progress.setVisibility(View.GONE);
			}
			else {
				asset.downloadAsset(
						FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
						null,
						() -> {    // Success closure
							// The download callback may run off the UI thread and after the
							// fragment is detached, hence the activity check and runOnUiThread.
							TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
							if (activity != null) {
								activity.runOnUiThread(() -> {
									// The row may have been rebound to another bookmark meanwhile.
									if (view.getTag() != asset) {
										return;
									}
									// The spinner is hidden even when the file is still missing
									// after the callback.
									progress.setVisibility(View.GONE);
									// Checked again because a successful callback does not
									// guarantee the local file is present.
									if (localAssetExists(asset)) {
										view.setImageURI(asset.localURL());
									}
								});
							}
						},
						null    // Failure closure. Do nothing here
				);
			}
		}

		private boolean localAssetExists(TPAsset asset) {
			boolean exists = false;
			if (asset != null) {
				try {
					// Any failure building or reading the local path counts as "not downloaded".
					File localAssetFile = new File(asset.localURL().getPath());
					if (localAssetFile.exists()) {
						exists = true;
					}
				}
				catch (Exception exception) {
					// do not handle exception. return false
				}
			}

			return exists;
		}


		/**
		 * Holder that defines each row of the bookmarks list
		 */
		class ViewHolder {
			FMSTextView title;
			FMSTextView data;
			ImageView icon;
			ProgressBar iconProgress;
			TPBookmark bookmark;
		}
	}
}
