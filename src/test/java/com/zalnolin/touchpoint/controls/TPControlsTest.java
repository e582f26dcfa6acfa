/*
 * Exercises the library screens' list controls and the signature dialog against a small offline
 * library built from the INDEX string. setUp cuts the network, points the document location at the
 * documents folder, starts DocumentFactory for the library and fills it from INDEX, then creates
 * TPMainActivity only as a context. Each test builds its control directly, binds or clicks rows,
 * and reads the resulting views. Only the store test changes the default locale, and tearDown
 * restores the saved one.
 */
package com.zalnolin.touchpoint.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteria.touchpoint.Application;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;
import com.zalnolin.touchpoint.controls.forms.SignatureEntryViewController;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.TPLibraryListItem;
import com.zalnolin.touchpoint.model.actionbar.locations.TPLocation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchRequest;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.form.TPFormDescription;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library screens' lists (document sections against their categories, the library list's
 * "last updated" text, the store list's distance order) and the form's signature dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPControlsTest {
    private static final String LIB = "tpc-lib";
    /**
     * Two root categories: "Alpha" with one document, and "Beta" in list presentation, which holds
     * the list sub-category "Beta sub" (documents d-3, d-4) followed by document d-2.
     * Single-quoted keys and strings are accepted by org.json's lenient parser.
     */
    private static final String INDEX = "{'identifier': 'idx', 'language': 'en', 'asset-base-url': 'http://localhost:8765/assets',"
            + " 'root-categories': ['c-a', 'c-b'], 'categories': [" + node("c-a", "Alpha", "'items': ['d-1']") + ","
            + node("c-b", "Beta", "'presentation': 'list', 'items': ['c-b1', 'd-2']") + ","
            + node("c-b1", "Beta sub", "'presentation': 'list', 'items': ['d-3', 'd-4']") + "], 'documents': ["
            + node("d-1", "One", "'docType': 'pdf'") + "," + node("d-2", "Two", "'docType': 'pdf'") + ","
            + node("d-3", "Three", "'docType': 'pdf'") + "," + node("d-4", "Four", "'docType': 'pdf'") + "]}";

    private TPMainActivity activity;
    private TPLibrary library;
    /**
     * The default locale as it was before the test, restored in tearDown.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) FMSApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the factory and library work from local data only.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The document location must be set before initFactory so the factory uses the documents
        // folder.
        TouchpointControl.touchpointControl().setDocumentLocation(FMSFile.urlForDocuments());
        // No data-change listener is passed; the library is filled by hand below instead.
        DocumentFactory.initFactory(FMSApplication.getInstance(), LIB, null, "http://localhost:8765/");
        library = DocumentFactory.getInstance().library();
        library.updateWithJSON(new JSONObject(INDEX));
        // Only create() runs, so the activity serves as a context without being started or shown.
        activity = Robolectric.buildActivity(TPMainActivity.class).create().get();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void documentsListHasARowPerCategoryAndListsExpandInline() {
        LinearLayout container = new LinearLayout(activity);
        TPDocumentsListController controller = new TPDocumentsListController(activity, container);
        final Object[] clicked = new Object[3];
        // The listener stores what a document click reports, so later asserts can read it. It
        // returns true from every call.
        controller.fillWithContent(new Handler(Looper.getMainLooper()), (group, document, categoryId) -> {
            clicked[0] = group;
            clicked[1] = document;
            clicked[2] = categoryId;
            return true;
        });
        // Runs the work fillWithContent posted through the handler, which adds the category rows.
        shadowOf(Looper.getMainLooper()).idle();

        // One row for each root category, in the order of root-categories.
        assertEquals(2, container.getChildCount());
        assertEquals("Alpha", title(container.getChildAt(0)));
        assertEquals("Beta", title(container.getChildAt(1)));

        // The list category shows its sub-category and document; opening the sub-category
        // inserts its documents under it and the list grows to show every row.
        LinearLayout contents = container.getChildAt(1).findViewById(R.id.category_contents_root);
        // The list-presentation category puts a single ListView inside its contents container.
        ListView list = (ListView) contents.getChildAt(0);
        TPCategoryListAdapter adapter = (TPCategoryListAdapter) list.getAdapter();
        assertEquals(List.of("Beta sub", "Two"), rowTitles(adapter, list));
        // Row 0 is the sub-category. Clicking it inserts that sub-category's documents right after
        // it.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        assertEquals(List.of("Beta sub", "Three", "Four", "Two"), rowTitles(adapter, list));
        // The list height is set to fit every row: four rows, each ROW_HEIGHT_DP plus one dp,
        // converted to pixels.
        assertEquals(FMSDevice.dpToPx(activity, 4 * (TPCategoryListAdapter.ROW_HEIGHT_DP + 1)), list.getLayoutParams().height);

        // A document row reports the section's position, the document and its own category.
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        // Row 2 of the expanded list is "Four". The click reports 1, Beta's position among the
        // sections; the document d-4; and c-b1, the sub-category holding the row, not the top
        // category c-b.
        assertEquals(1, clicked[0]);
        assertEquals("d-4", ((TPDocument) clicked[1]).identifier());
        assertEquals("c-b1", clicked[2]);

        // Closing the sub-category removes its rows again.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        // Clicking the sub-category again collapses it, so its two document rows go away.
        assertEquals(List.of("Beta sub", "Two"), rowTitles(adapter, list));
    }

    @Test
    public void libraryListShowsLastUpdateInItsLargestUnitAndEndsWithTheAddRow() {
        // The timestamp format the "last-update" field is parsed from, with a numeric zone offset.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        long now = System.currentTimeMillis();
        String[] updates = {iso.format(new Date(now - 2 * 86400000L - 60000)), iso.format(new Date(now - 3 * 3600000L - 60000)),
                iso.format(new Date(now - 5 * 60000L - 1000)), "yesterday", iso.format(new Date(now + 3600000L))};
        List<TPLibraryListItem> items = new ArrayList<>();
        for (String update : updates) {
            // Gson reads each item from a single-quoted JSON literal holding only a title and a
            // last-update string.
            items.add(new Gson().fromJson("{'title': 'Lib', 'last-update': '" + update + "'}", TPLibraryListItem.class));
        }
        // Both constructor arguments are null; binding rows needs neither of them.
        TPLibraryListAdapter adapter = new TPLibraryListAdapter(null, null);
        adapter.setSourceList(items);
        // A parent with a layout manager, which createViewHolder needs for inflating rows.
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));

        List<String> texts = new ArrayList<>();
        for (int i = 0; i < updates.length; i++) {
            // Each holder is created for the view type of its position, then bound the way
            // RecyclerView would bind it.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(R.id.tvLibraryLastUpdateText)).getText().toString());
        }
        assertEquals(List.of("2d", "3h", "5m", "now", "now"), texts);
        // The adapter counts one row more than its items, and that last position is the
        // add-library placeholder.
        assertEquals(updates.length + 1, adapter.getItemCount());
        assertEquals(TPLibraryListAdapter.LibraryViewType.ADD_PLACEHOLDER.ordinal(), adapter.getItemViewType(updates.length));
    }

    @Test
    public void storeListIsNearestFirstWithinTheRadiusAndMarksTheDefaultStore() throws Exception {
        // The UK locale fixes the decimal point and the metre and kilometre formatting in the
        // distance strings.
        Locale.setDefault(Locale.UK);
        // About 5.5 km, 442 m and 2.2 km north of the search point (on the WGS84 ellipsoid).
        String[][] stores = {{"s-far", "Far", "0.05"}, {"s-near", "Near", "0.004"}, {"s-mid", "Mid", "0.02"}};
        for (String[] s : stores) {
            // Stores go straight into the library's store map, keyed by identifier, with a
            // latitude offset and longitude 0.
            library.allStores().put(s[0], new TPStoreInformation(new JSONObject("{'identifier': '" + s[0] + "', 'name': '" + s[1]
                    + "', 'coordinates': {'lat': " + s[2] + ", 'lng': 0}, 'address': {'street1': '1 Main St', 'city': 'Town'}}")));
        }
        // Stores the default store under the control's preferences name. That store's row gets the
        // my-pharmacy marker.
        FMSPreferences.setPreferenceString(DocumentFactory.getInstance().getTouchpointControl().getPreferencesName(), "DEFAULT_LOCATION_ID", "s-mid");

        // A radius of 0 returns all three stores, as the three rows below show.
        ArrayList<TPStoreSearchResult> all = new ArrayList<>(TPStoreSearchResult.searchForLocation(new TPStoreSearchRequest(new TPLocation(0, 0), 0), library));
        // The current position supplied to the adapter is the search point (0, 0).
        TPPharmacyListAdapter adapter = new TPPharmacyListAdapter(library, () -> new LatLng(0, 0), all, null);
        ListView parent = new ListView(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            // Each row is read as "name distance", with " *" added when the my-pharmacy marker is
            // visible.
            rows.add(((TextView) row.findViewById(R.id.store_name)).getText() + " " + ((TextView) row.findViewById(R.id.distance)).getText()
                    + (row.findViewById(R.id.my_pharmacy).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        // Nearest first. Under one kilometre the distance shows whole metres; from one kilometre
        // up it shows kilometres to one decimal.
        assertEquals(List.of("Near 442 m", "Mid 2.2 km *", "Far 5.5 km"), rows);

        // A radius (km) keeps only the stores inside it.
        List<String> inside = new ArrayList<>();
        // With a 3 km radius, Near (0.44 km) and Mid (2.2 km) stay, nearest first, and Far (5.5
        // km) is dropped.
        for (TPStoreSearchResult r : TPStoreSearchResult.searchForLocation(new TPStoreSearchRequest(new TPLocation(0, 0), 3), library)) {
            inside.add(r.name());
        }
        assertEquals(List.of("Near", "Mid"), inside);
    }

    @Test
    public void signatureDialogCollectsEveryFieldAndFinishesOnTheLastSignOrSkip() {
        File form = new File(FMSFile.fileForDocuments(), "form_D");
        form.mkdirs();
        // The form has two signature fields and one text field. Only the signature fields become
        // steps of the dialog, so the label counts "/2".
        FMSFile.saveStringToFile(new File(form, "form.json"), "{\"fields\": [" + field("s1", "First") + ", " + field("s2", "Second")
                + ", {\"id\": \"t1\", \"label\": \"Name\", \"type\": \"text\", \"page\": 1}]}");
        TPFormDescription description = new TPFormDescription(new File(form, "form.json").getPath());
        List<Map<String, String>> results = new ArrayList<>();

        // The callback stores a copy of the signature map as it is at the moment of the call.
        new SignatureEntryViewController(activity, description, form.getPath(), signatures -> results.add(new HashMap<>(signatures)))
                .showDialogGatherSignature();
        // Runs the main-looper work that shows the dialog, so getLatestDialog finds it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        sign(dialog);
        // Done after the first field moves on to the next field and does not call back yet.
        dialog.findViewById(R.id.embedded_field_Done).performClick();
        assertEquals(0, results.size());
        // The label gives the field's label, then its position and the number of signature fields.
        assertEquals("Second (2/2)", ((TextView) dialog.findViewById(R.id.embedded_field_label)).getText().toString());
        sign(dialog);
        dialog.findViewById(R.id.embedded_field_Done).performClick();
        // Done on the last field calls back once, mapping each signature field id to the path of a
        // file that exists.
        assertEquals(Set.of("s1", "s2"), results.get(0).keySet());
        assertTrue(new File(results.get(0).get("s2")).exists());
        assertFalse(dialog.isShowing());

        // Skipping the last field also finishes, with only the signatures drawn.
        new SignatureEntryViewController(activity, description, form.getPath(), signatures -> results.add(new HashMap<>(signatures)))
                .showDialogGatherSignature();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        // Two skips with nothing drawn go through both fields. The second finishes with an empty
        // map and closes the dialog.
        dialog.findViewById(R.id.embedded_field_skip).performClick();
        dialog.findViewById(R.id.embedded_field_skip).performClick();
        assertEquals(Map.of(), results.get(1));
        assertFalse(dialog.isShowing());
    }

    /**
     * JSON for one signature field on page 1, with its position and size written as strings.
     */
    private static String field(String id, String label) {
        return "{\"id\": \"" + id + "\", \"label\": \"" + label + "\", \"type\": \"signature\", \"page\": 1,"
                + " \"position\": {\"x\": \"10\", \"y\": \"10\", \"width\": \"200\", \"height\": \"50\"}}";
    }

    /**
     * Sends a single down-move-up stroke from (5, 5) to (40, 20) to the signature pad, enough to
     * count as drawn.
     */
    private static void sign(Dialog dialog) {
        View pad = dialog.findViewById(R.id.embedded_gather_view);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 20, 0));
    }

    /**
     * JSON for one index node: identifier, title, empty description and assets, and a fixed
     * creation timestamp, plus the caller's extra fields.
     */
    private static String node(String id, String title, String more) {
        return "{'identifier': '" + id + "', 'title': '" + title + "', 'description': '', 'dateCreated': '2024-01-02T03:04:05Z',"
                + " 'assets': {}, " + more + "}";
    }

    /**
     * Reads a category row's title from its document-name text view.
     */
    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.TextViewDocumentName)).getText().toString();
    }

    /**
     * Each position is bound fresh and cast to TextView, because the category list rows are plain
     * text views; the texts come back in row order.
     */
    private static List<String> rowTitles(TPCategoryListAdapter adapter, ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return titles;
    }
}
