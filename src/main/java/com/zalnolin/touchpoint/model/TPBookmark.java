package com.zalnolin.touchpoint.model;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bookmark ties one document in one library to the time it was added. Instances register
 * themselves with the document and library on construction, so the only way to create one is
 * through fromJSON or addBookmarkForDocumentInLibrary.
 */
public class TPBookmark implements Comparable<TPBookmark> {
    private final TPLibrary library;
    private final TPDocument document;
    private final Date dateAdded;

    /**
     * Used when loading from disk; the library is taken from the document itself and the stored
     * date is kept so ordering survives a reload.
     */
    private TPBookmark(final TPDocument document, final Date dateAdded) {
        library = document.library();
        this.document = document;
        this.dateAdded = dateAdded;
        document.setBookmark(this);
        library.addBookmark(this);
    }

    private TPBookmark(final TPLibrary library, final TPDocument document) {
        this.library = library;
        this.document = document;
        this.dateAdded = new Date();
        document.setBookmark(this);
        library.addBookmark(this);
    }

    /**
     * Returns null instead of throwing when a key is missing, the date does not parse or the
     * document lookup fails, so one bad entry does not stop the rest of the file from loading.
     */
    private static TPBookmark fromJSON(JSONObject json) {
        TPBookmark bookmark = null;
        try {
            TPDocument document = TPDocument.documentWithIdentifier(json.getString(kDocumentIdentifierKey));
            Date dateAdded = FMSDate.dateFromISO8601String(json.getString(kDateAddedKey));
            bookmark = new TPBookmark(document, dateAdded);
        } catch (Exception e) {
            Log.d(FMSApplication.APP_LOG_TAG, "TPBookmark: Failed to create a bookmark from JSON version.");
        }

        return bookmark;
    }

    private static TreeSet<TPBookmark> allBookmarks;
    /**
     * Loads lazily on first use. The field is assigned before load() runs because load() calls
     * back into allBookmarks(); assigning afterwards would recurse without end.
     */
    private static TreeSet<TPBookmark> allBookmarks() {
        if (allBookmarks == null) {
            allBookmarks = new TreeSet<TPBookmark>();
            load();
        }

        return allBookmarks;
    }

    private static Uri bookmarksLocation() {
        return Uri.withAppendedPath(DocumentFactory.getInstance().getTouchpointControl().getDocumentLocation(), "TPBookmarks.json");
    }
    /**
     * Rewrites the whole file from the in-memory set on every change. Entries whose toJSON
     * returned null are dropped from the file.
     */
    private static void save() {
        Uri location = bookmarksLocation();
        JSONArray bookmarkArray = new JSONArray();
        JSONObject root = new JSONObject();
        for (TPBookmark bookmark : allBookmarks()) {
            JSONObject json = bookmark.toJSON();
            if (json != null) bookmarkArray.put(json);
        }

        try {
            root.put(kBookmarksKey, bookmarkArray);
            // Indented by two spaces so the file stays readable by hand; this does not change how
            // it loads.
            String jsonString = root.toString(2);
            FMSFile.saveStringToFile(new File(location.getPath()), jsonString);
        } catch (Exception e) {
            Log.d(FMSApplication.APP_LOG_TAG, "TPBookmark: Failed to save bookmarks");
        }
    }

    /**
     * A missing or malformed file is logged and leaves the set empty or partly filled instead of
     * failing.
     */
    private static void load() {
        Uri location = bookmarksLocation();
        String jsonString = FMSFile.stringFromFile(new File(location.getPath()));
        try {
            JSONObject root = new JSONObject(jsonString);
            JSONArray bookmarkArray = root.getJSONArray(kBookmarksKey);
            for (int i = 0; i < bookmarkArray.length(); i++) {
                JSONObject json = bookmarkArray.getJSONObject(i);
                TPBookmark bookmark = fromJSON(json);
                if (bookmark != null) allBookmarks().add(bookmark);
            }
        } catch (Exception e) {
            Log.d(FMSApplication.APP_LOG_TAG, "TPBookmark: Failed to load bookmarks");
        }
    }

    /**
     * Get the bookmark for the specified document in the specified library, if one
     * exists.
     * @param document the document to get a bookmark for.
     * @param library the library of the document in question.
     * @return the bookmark if one exists, or otherwise null.
     */
    public static TPBookmark bookmarkForDocumentInLibrary(final TPDocument document, final TPLibrary library) {
        // Matches by library and document identifiers rather than object identity, so a bookmark
        // is found even when the caller holds a different instance for the same document.
        for (TPBookmark bookmark : allBookmarks()) {
            if (bookmark.library().getLibraryIdentifier().equals(library.getLibraryIdentifier()) &&
                    bookmark.document().identifier().equals(document.identifier())) return bookmark;
        }

        return null;
    }

    /**
     * Add a document for a bookmark in the specified library. This will create
     * a new bookmark if one does not already exist, otherwise it will return the
     * one that does.
     * @param document the document to get a bookmark for.
     * @param library the library of the document in question.
     * @return a new or existing bookmark for the document and library.
     */
    public static TPBookmark addBookmarkForDocumentInLibrary(final TPDocument document, final TPLibrary library) {
        // Returns the existing bookmark unchanged, keeping its original date, so adding twice
        // never creates a duplicate or rewrites the file.
        TPBookmark bookmark = bookmarkForDocumentInLibrary(document, library);
        if (bookmark == null) {
            // The constructor has already linked the bookmark to the document and library; adding
            // it to the set and saving here completes the registration.
            bookmark = new TPBookmark(library, document);
            allBookmarks().add(bookmark);
            save();
        }

        return bookmark;
    }

    /**
     * Remove the specified bookmark.
     * @param bookmark the bookmark to remove.
     */
    public static void removeBookmark(TPBookmark bookmark) {
        // The document and library links are cleared even when the bookmark is not in the set; the
        // file is saved only when something was actually removed.
        bookmark.document().setBookmark(null);
        bookmark.library().bookmarks().remove(bookmark);
        if (allBookmarks().remove(bookmark)) {
            save();
        }
    }

    /**
     * Fetch all the bookmarks for the specified library.
     * @param library the library to get bookmarks for.
     * @return a set of all the bookmarks in the library.
     */
    public static Set<TPBookmark> bookmarksForLibrary(final TPLibrary library) {
        // A new set is returned, so callers may change it without affecting the stored bookmarks.
        TreeSet<TPBookmark> bookmarks = new TreeSet<>();
        for (TPBookmark bookmark : allBookmarks()) {
            if (bookmark.library().getLibraryIdentifier().equals(library.getLibraryIdentifier())) {
                bookmarks.add(bookmark);
            }
        }

        return bookmarks;
    }



    private static final String kBookmarksKey = "bookmarks";
    private static final String kDateAddedKey = "dateAdded";
    private static final String kDocumentIdentifierKey = "document";

    public Date dateAdded() {
        return dateAdded;
    }

    public TPLibrary library() {
        return library;
    }

    public TPDocument document() {
        return document;
    }

    /**
     * Only the document identifier and date are written; on load the library is taken from the
     * document found by that identifier.
     */
    private JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(kDocumentIdentifierKey, document().identifier());
            json.put(kDateAddedKey, FMSDate.stringFromDate(dateAdded()));
        } catch (Exception e) {
            Log.d(FMSApplication.APP_LOG_TAG, "TPBookmark: Failed to create a JSON version of a bookmark.");
        }

        return json;
    }

    @Override
    public int compareTo(TPBookmark other) {
        int result = this.library().getLibraryIdentifier().compareTo(other.library().getLibraryIdentifier());
        if (result == 0) {
            result = this.document().identifier().compareTo(other.document().identifier());
        }
        if (result == 0) {
            result = this.dateAdded().compareTo(other.dateAdded());
        }

        return result;
    }
}
