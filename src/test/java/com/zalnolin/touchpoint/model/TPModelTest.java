/*
 * Tests the content model against an offline library loaded from the /tpmodel/index.json resource:
 * index parsing, search, dependency rules, bookmark and completion files, and the factory's
 * cached-index load. setUp nulls the static singletons by reflection so each test starts from
 * disk, starts DocumentFactory for LIB and fills a new TPLibrary from the index. Several tests
 * write files into the documents directory or the cache, then reset a singleton and read the state
 * back. The small helpers turn JSON strings into dependencies or documents and node collections
 * into identifier lists.
 */
package com.zalnolin.touchpoint.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dorteria.touchpoint.Application;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.controls.OnDataChangedListener;
import com.zalnolin.touchpoint.model.actionbar.TPActionBarItem;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.documents.TPHTMLDocument;
import com.zalnolin.touchpoint.model.documents.TPPDFDocument;
import com.zalnolin.touchpoint.model.documents.TPVideoDocument;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The content model: the index JSON, dependency rules, search, and what is kept on disk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPModelTest {
    private static final String LIB = "tpm-lib";

    private TPLibrary library;

    @Before
    public void setUp() throws Exception {
        // Offline, so nothing here talks to a server.
        ConnectivityManager cm = (ConnectivityManager) FMSApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Each test starts like a fresh process: it has its own files directory.
        resetStatic(TouchpointControl.class, "instance");
        resetStatic(TPBookmark.class, "allBookmarks");
        resetStatic(TPDocumentCompletionTracker.class, "instance");
        DocumentFactory.initFactory(FMSApplication.getInstance(), LIB, null, "http://localhost:8765/");
        // Creating a TPLibrary with this identifier registers it, as the first test checks through
        // TPLibraryManager.
        library = new TPLibrary(LIB);
        library.updateWithJSON(index());
    }

    @Test
    public void indexJsonBuildsTheLibrary() {
        // The manager returns the very object built in setUp, not a copy.
        assertSame(library, TPLibraryManager.getInstance().libraryWithIdentifier(LIB));
        assertEquals("idx-1", library.getIndexIdentifier());
        assertEquals("Field Notes", library.title());
        assertFalse(library.isAllowsSharing());
        assertTrue(library.documentToolbarShowsCompletionCheckbox());

        // Root categories and items keep the index order; unknown ids are skipped.
        assertEquals(List.of("c-root"), ids(library.rootCategories()));
        // Categories and documents are looked up statically by identifier, not through the library
        // object.
        TPCategory root = TPCategory.categoryWithIdentifier("c-root");
        assertEquals(List.of("c-sub", "d-pdf"), ids(root.items()));
        assertEquals(TPCategory.TPCategoryPresentationMode.TPCategoryPresentationModeGallery, root.presentation());
        assertEquals(TPCategory.TPCategoryPresentationMode.TPCategoryPresentationModeList,
                TPCategory.categoryWithIdentifier("c-sub").presentation());

        // docType picks the class; an unknown docType gives no document.
        TPPDFDocument pdf = (TPPDFDocument) TPDocument.documentWithIdentifier("d-pdf");
        TPHTMLDocument html = (TPHTMLDocument) TPDocument.documentWithIdentifier("d-html");
        TPVideoDocument video = (TPVideoDocument) TPDocument.documentWithIdentifier("d-video");
        // d-odd has a docType that matches no document class, so no document is registered for it.
        assertNull(TPDocument.documentWithIdentifier("d-odd"));
        assertEquals("application/pdf", pdf.mimeType());
        assertEquals("video/quicktime", video.mimeType());
        // Both values are the epoch milliseconds of the same index timestamp, so PDF and HTML
        // documents parse dateCreated the same way.
        assertEquals(1704164645000L, pdf.dateCreated().getTime());
        assertEquals(1704164645000L, html.dateCreated().getTime());
        // Asset remote URLs are the library's asset-base-url followed by the asset's relative
        // path.
        assertEquals("http://localhost:8765/assets/pdf/guide.pdf", pdf.assetWithName("document").remoteURL().toString());
        assertEquals("http://localhost:8765/page.html", html.documentURL().toString());
        assertEquals("http://localhost:8765/clip.mp4", video.streamingURL().toString());
        assertTrue(pdf.isCompletable());
        assertEquals(List.of(TPDocument.kCompletionMechanismScene), new ArrayList<>(pdf.getCompletionMechanisms()));
        assertTrue(html.getCompletionMechanisms().isEmpty());
        // The HTML document names the PDF as its next document and replaces the current screen
        // with it.
        assertEquals("d-pdf", html.getNextDoc());
        assertEquals(TPDocument.TPNextAction.REPLACE, html.getNextAction());

        // Features.
        TPLibraryFeature feature = library.features().iterator().next();
        // The first feature links to the PDF document object by identity.
        assertEquals("intro", feature.name());
        assertSame(pdf, feature.document());
        assertEquals("banner.png", library.staticFeatureWithName("banner-p").asset().identifier());

        // The toolbar keeps the known items in order, though the misc assets carry no store list.
        List<String> types = new ArrayList<>();
        for (TPActionBarItem item : library.getToolbar().getItems()) types.add(item.itemType());
        // Only the known item types are kept, in index order.
        assertEquals(List.of("search", "bookmarks"), types);
    }

    @Test
    public void searchMatchesTitleDescriptionAndKeywords() {
        // Extra spaces around and between words are ignored, and the case does not matter.
        assertEquals(List.of("d-pdf"), search("  field   GUIDE "));
        assertEquals(List.of("d-pdf"), search("device"));       // description, past its first line
        assertEquals(List.of("d-pdf"), search("manual"));       // keyword, any case
        assertEquals(List.of("d-pdf"), search("c++"));          // taken literally
        assertEquals(List.of("d-video"), search("clip"));
        // The dot is not a wildcard, so "f.eld" does not match "field".
        assertEquals(List.of(), search("f.eld"));
    }

    @Test
    public void dependencyRules() throws Exception {
        DocumentFactory factory = DocumentFactory.getInstance();
        // The default store id, read by "loc" dependencies.
        FMSPreferences.setPreferenceString(LIB, "DEFAULT_LOCATION_ID", "store-7");
        // Member ids arrive as a JSON array string; "auth-id" dependencies check against them.
        factory.setMemberAvailableIds("[\"gold\"]");
        TPDocumentCompletionTracker.getInstance().setCompletion("d-pdf", true);

        // "cin" is met when its node is completed; d-pdf is completed above, d-html is not. A node
        // id that matches nothing counts as met.
        assertTrue(dep("{'type':'cin','node':'d-pdf'}").isSatisfied());
        assertFalse(dep("{'type':'cin','node':'d-html'}").isSatisfied());
        assertTrue(dep("{'type':'cin','node':'nowhere'}").isSatisfied());
        // "loc" compares with the stored default store id.
        assertTrue(dep("{'type':'loc','loc':'store-7'}").isSatisfied());
        assertFalse(dep("{'type':'loc','loc':'store-8'}").isSatisfied());
        assertTrue(dep("{'type':'auth-id','auth-id':'gold'}").isSatisfied());
        assertFalse(dep("{'type':'auth-id','auth-id':'silver'}").isSatisfied());
        // "availability" is met only inside its window. A start in the future or an end in the
        // past fails it, even with the other bound left out.
        assertTrue(dep("{'type':'availability','start':'2000-01-01T00:00:00Z','end':'2999-01-01T00:00:00Z'}").isSatisfied());
        assertFalse(dep("{'type':'availability','start':'2999-01-01T00:00:00Z'}").isSatisfied());
        assertFalse(dep("{'type':'availability','end':'2000-01-01T00:00:00Z'}").isSatisfied());
        // An unknown type is never met.
        assertFalse(dep("{'type':'teleport'}").isSatisfied());
        // "any-of" needs one member met and fails when empty; "all-of" needs every member met and
        // passes when empty.
        assertTrue(dep("{'type':'any-of','deps':[{'type':'teleport'},{'type':'auth-id','auth-id':'gold'}]}").isSatisfied());
        assertFalse(dep("{'type':'any-of','deps':[]}").isSatisfied());
        assertTrue(dep("{'type':'all-of','deps':[]}").isSatisfied());
        assertFalse(dep("{'type':'all-of','deps':[{'type':'cin','node':'d-pdf'},{'type':'teleport'}]}").isSatisfied());
        // 'ub':'d' asks for dimming when unmet; with no 'ub' the node is hidden.
        assertEquals(TPUnsatisfiedDependencyBehavior.dimmed, dep("{'type':'cin','node':'d-html','ub':'d'}").getUnsatisfiedDependencyBehavior());
        assertEquals(TPUnsatisfiedDependencyBehavior.hidden, dep("{'type':'cin','node':'d-html'}").getUnsatisfiedDependencyBehavior());

        // On a document: a dimmed one stays visible, hidden wins over dimmed, and met deps make it available.
        TPDocument dimmed = doc("x-dimmed", "[{'type':'cin','node':'d-html','ub':'d'}]");
        assertEquals(TPUnsatisfiedDependencyBehavior.dimmed, dimmed.getUnsatisfiedBehavior());
        assertTrue(dimmed.isVisible());
        assertFalse(dimmed.isAvailable());
        // The unmet dependencies are reported as the ids of the nodes they name.
        assertEquals(List.of("d-html"), new ArrayList<>(dimmed.getUnsatisfiedDependencies()));
        // With one unmet dependency asking to dim and another asking to hide, hiding wins.
        TPDocument hidden = doc("x-hidden", "[{'type':'cin','node':'d-html','ub':'d'},{'type':'loc','loc':'store-8'}]");
        assertEquals(TPUnsatisfiedDependencyBehavior.hidden, hidden.getUnsatisfiedBehavior());
        assertFalse(hidden.isVisible());
        // When every dependency is met, the 'ub' setting does not matter: the document is
        // available and visible.
        TPDocument open = doc("x-open", "[{'type':'cin','node':'d-pdf','ub':'d'},{'type':'loc','loc':'store-7'}]");
        assertTrue(open.isAvailable());
        assertTrue(open.isVisible());

        // A category is completed by its completion requirements.
        TPCategory sub = TPCategory.categoryWithIdentifier("c-sub");
        // c-sub counts as completed only once d-html is completed, which happens two lines down.
        assertTrue(sub.isCompletable());
        assertFalse(sub.isCompleted());
        TPDocumentCompletionTracker.getInstance().setCompletion("d-html", true);
        assertTrue(sub.isCompleted());
    }

    @Test
    public void bookmarksAreKeptOnDisk() throws Exception {
        TPDocument pdf = TPDocument.documentWithIdentifier("d-pdf");
        // Adding a bookmark writes TPBookmarks.json in the documents directory right away; its
        // first entry names the document.
        library.addBookmarkForDocument(pdf);
        File file = new File(FMSFile.fileForDocuments(), "TPBookmarks.json");
        assertEquals("d-pdf", new JSONObject(FMSFile.stringFromFile(file)).getJSONArray("bookmarks").getJSONObject(0).getString("document"));

        // A fresh start reads them back.
        resetStatic(TPBookmark.class, "allBookmarks");
        // Clears the bookmark kept on the document, so isSaved below has to come from the reloaded
        // file.
        pdf.setBookmark(null);
        assertEquals(1, TPBookmark.bookmarksForLibrary(library).size());
        assertTrue(pdf.isSaved());

        // Removing the bookmark rewrites the file, so a fresh reload finds none.
        library.removeBookmarkForDocument(pdf);
        assertFalse(pdf.isSaved());
        resetStatic(TPBookmark.class, "allBookmarks");
        assertTrue(TPBookmark.bookmarksForLibrary(library).isEmpty());
    }

    @Test
    public void completionTrackingIsKeptOnDisk() throws Exception {
        // A schema 1 file is read, and written back as schema 2.
        File file = new File(FMSFile.fileForDocuments(), "documentCompletion.json");
        // A schema 1 file lists completed ids under "document-ids", and reading it marks both
        // documents completed.
        FMSFile.saveStringToFile(file, "{\"schema-version\":1,\"document-ids\":[\"d-pdf\",\"d-html\"]}");
        assertTrue(TPDocument.documentWithIdentifier("d-pdf").isCompleted());
        // Changing a completion writes the file back in schema 2.
        TPDocument.documentWithIdentifier("d-html").setCompleted(false);

        JSONObject saved = new JSONObject(FMSFile.stringFromFile(file));
        // Schema 2 splits completed and uncompleted ids into separate arrays and keeps an
        // "unsynchronized" list, which holds two entries here.
        assertEquals(2, saved.getInt("schema-version"));
        assertEquals("[\"d-pdf\"]", saved.getJSONArray("complete").toString());
        assertEquals("[\"d-html\"]", saved.getJSONArray("incomplete").toString());
        assertEquals(2, saved.getJSONArray("unsynchronized").length());

        // A fresh tracker reads the schema 2 file and restores both states.
        resetStatic(TPDocumentCompletionTracker.class, "instance");
        assertTrue(TPDocumentCompletionTracker.getInstance().getCompletion("d-pdf"));
        assertFalse(TPDocumentCompletionTracker.getInstance().getCompletion("d-html"));
    }

    @Test
    public void factoryLoadsTheCachedIndex() throws Exception {
        String lib = "tpm-cached";
        // The factory looks for the cached index at the cache directory, then the library id, then
        // categories/category.json. The identifier is changed so the cached copy can be told apart
        // from the bundled index.
        File cache = new File(FMSApplication.getInstance().getCacheDir(), lib + "/categories/category.json");
        cache.getParentFile().mkdirs();
        FMSFile.saveStringToFile(cache, index().put("identifier", "idx-cached").toString());
        List<String> calls = new ArrayList<>();
        // Records the callback order; the two update callbacks are not recorded.
        DocumentFactory.initFactory(FMSApplication.getInstance(), lib, new OnDataChangedListener() {
            public void startInitData(boolean spinning) { calls.add("start"); }
            public void onErorr(String error) { calls.add("error"); }
            public void showDocumentsList() { calls.add("show"); }
            public void updateFeatures() { }
            public void updateDocumentsList() { }
        }, "http://localhost:8765/");

        TPLibrary cached = DocumentFactory.getInstance().library();
        // Loading runs off the main thread. This waits up to 100 rounds of 50 ms, idling the main
        // looper each time so posted callbacks run, until "show" arrives.
        for (int i = 0; i < 100 && !calls.contains("show"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("idx-cached", cached.getIndexIdentifier());
        // The load reports start, then show, with no error in between.
        assertEquals(List.of("start", "show"), calls);
        assertEquals(List.of("c-root"), ids(cached.rootCategories()));
        // The special category for downloaded media is made, and the first run marks all as read.
        assertTrue(ids(cached.localCategories()).contains(TPCategory.kDownloadedAudioCategoryIdentifier));
        assertTrue(TPDocument.documentWithIdentifier("d-pdf").isRead());
    }

    @Test
    public void aggregateItemsCarryTheirSectionAndSubsectionTitles() throws Exception {
        // Items take their section and subsection titles from the objects enclosing them in the
        // JSON.
        AggregateSection section = new AggregateSection(new JSONObject(
                "{'title':'News','subsections':[{'title':'Local','items':[{'title':'Fair'}]}]}"));
        AggregateItem item = section.getSubsectionsList().get(0).getItemsList().get(0);
        assertEquals("News", item.getSectionTitle());
        assertEquals("Local", item.getSubsectionTitle());
    }

    private List<String> search(String text) {
        // Exact search over the library's documents, returned as identifiers in result order.
        return ids(library.documentsWithTitleContainingSearchTerm(new TPSearchTerm(text, TPSearchTerm.SearchType.SearchTypeExact)));
    }

    private static TPDependency dep(String json) throws Exception {
        return TPDependency.dependencyFromJSON(new JSONObject(json));
    }

    private TPDocument doc(String id, String deps) throws Exception {
        JSONObject json = new JSONObject("{'identifier':'" + id + "','title':'T','description':'D','docType':'pdf',"
                + "'dateCreated':'2024-01-02T03:04:05Z','assets':{},'deps':" + deps + "}");
        // Inserts or updates a PDF document with the given deps array in the library and returns
        // it. The second argument is an empty JSON object.
        return TPDocument.insertOrUpdateDocumentWithJSONObject(json, new JSONObject(), library);
    }

    /**
     * Identifiers in the collection's iteration order, so list equality also checks order.
     */
    private static List<String> ids(Collection<? extends TPIndexNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TPIndexNode node : nodes) ids.add(node.identifier());
        return ids;
    }

    private static JSONObject index() throws Exception {
        try (InputStream in = TPModelTest.class.getResourceAsStream("/tpmodel/index.json")) {
            // The \A delimiter makes the Scanner return the whole stream as one token. The stream
            // is closed by the try block.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /**
     * Sets a static field to null by reflection. The field must be static, because set(null, ...)
     * on an instance field throws NullPointerException.
     */
    private static void resetStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
