/*
 * Holds one content library's settings and its sets of index nodes, assets, categories, features,
 * bookmarks and likes, and rebuilds most of them from a server JSON description in updateWithJSON.
 * The collection getters create their sets lazily, so callers and the static insert helpers of
 * other model classes can add to them during parsing. Category, document and feature entries are
 * resolved by identifier through lookups on TPCategory, TPDocument and TPIndexNode, so the parse
 * order inside updateWithJSON matters. Search, visibility filtering, bookmark toggling, like
 * counts and default store selection then read from the populated sets.
 */
package com.zalnolin.touchpoint.model;

import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.model.actionbar.TPActionBar;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Libraries sort by libraryIdentifier alone, so two instances with the same identifier compare as
 * equal in sorted sets.
 */
public class TPLibrary implements Comparable<TPLibrary>
{
    private String libraryIdentifier;
    private String indexIdentifier;
    private Uri assetBaseURL;
    private Uri documentLocation;
    private String title;
    private String preamble;
    private boolean allowsSharing;
    private boolean allowsCategoryNotifications;
    private TPActionBar toolbar = null;
    /**
     * Starts empty but is set to null on each JSON update; allStores() recreates an empty map on
     * demand.
     */
    private HashMap<String, TPStoreInformation> allStores = new HashMap<>();

    /**
     * TreeSet-backed sets (nodes, assets, static features, bookmarks) order and de-duplicate by
     * the elements' own compareTo, while LinkedHashSet-backed ones keep insertion order.
     */
    private Set<TPIndexNode> nodes;
    private Set<TPAlternateDocumentType> alternates;
    private Set<TPAsset> assets;
    private Set<TPLibraryFeature> features;
    private Set<TPCategory> localCategories;
    private Set<TPCategory> rootCategories;
    private Set<TPStaticFeature> staticFeatures;
    private Set<TPBookmark> bookmarks;

    private TPKnowledgeUIButtonStyle buttonStyle;
    private boolean documentToolbarShowsCompletionCheckbox;

    /**
     * Holds identifiers the user has liked; like counts map a document identifier to its count.
     * Both are replaced wholesale by updateLikesWithJSON.
     */
    private Set<String> userLikes;
    private Map<String, Integer> likeCounts;

    /**
     * The private no-argument constructor leaves every field unset, including libraryIdentifier,
     * which compareTo dereferences.
     */
    private TPLibrary() {}

    public TPLibrary(String libraryIdentifier)
    {
        this.libraryIdentifier = libraryIdentifier;
    }

    /**
     * Returns a default style when the JSON had no appearance/button entry, creating it once and
     * keeping it for later calls.
     */
    public TPKnowledgeUIButtonStyle getButtonStyle() {
        if (buttonStyle == null) {
            buttonStyle = new TPKnowledgeUIButtonStyle();
        }
        return buttonStyle;
    }

    public boolean documentToolbarShowsCompletionCheckbox() {
        return documentToolbarShowsCompletionCheckbox;
    }

    public String getPreamble() {
        return preamble;
    }

    public String getLibraryIdentifier()
    {
        return libraryIdentifier;
    }

    public String getIndexIdentifier()
    {
        return indexIdentifier;
    }

    public String title()
    {
        return title;
    }

    public Uri assetBaseURL()
    {
        return assetBaseURL;
    }

    public Uri documentLocation() { return documentLocation; }
    public void setDocumentLocation(Uri uri) { documentLocation = uri; }

    public TPActionBar getToolbar()
    {
        return toolbar;
    }

    public Set<TPAlternateDocumentType> alternates()
    {
        // Each lazy getter builds its set on first use, so a field reset to null during an update
        // starts empty again instead of throwing.
        if (alternates == null) {
            alternates = new LinkedHashSet<TPAlternateDocumentType>();
        }
        return alternates;
    }

    public void addAlternate(TPAlternateDocumentType alternate)
    {
        alternates().add(alternate);
    }

    public Set<TPIndexNode> nodes()
    {
        if (nodes == null) {
            nodes = new TreeSet<TPIndexNode>();
        }
        return  nodes;
    }

    public void addNode(TPIndexNode node)
    {
        nodes().add(node);
    }

    public Set<TPAsset> assets()
    {
        if (assets == null) {
            assets = new TreeSet<TPAsset>();
        }
        return assets;
    }

    public void addAsset(TPAsset asset)
    {
        assets().add(asset);
    }

    public Set<TPLibraryFeature> features()
    {
        if (features == null) {
            features = new LinkedHashSet<TPLibraryFeature>();
        }
        return features;
    }

    public void addFeature(TPLibraryFeature feature)
    {
        features().add(feature);
    }

    public Set<TPCategory> localCategories()
    {
        if (localCategories == null) {
            localCategories = new LinkedHashSet<TPCategory>();
        }
        return localCategories;
    }

    /**
     * Also points the category back at this library, so the category can reach its owning library.
     */
    public void addLocalCategory(TPCategory category)
    {
        localCategories().add(category);
        category.setLocalLibrary(this);
    }

    public Set<TPCategory> rootCategories()
    {
        if (rootCategories == null) {
            rootCategories = new LinkedHashSet<TPCategory>();
        }
        return rootCategories;
    }

    public void addRootCategory(TPCategory category)
    {
        rootCategories().add(category);
    }

    public Set<TPStaticFeature> staticFeatures()
    {
        if (staticFeatures == null) {
            staticFeatures = new TreeSet<TPStaticFeature>();
        }
        return staticFeatures;
    }

    public void addStaticFeature(TPStaticFeature feature)
    {
        staticFeatures().add(feature);
    }

    /**
     * Linear scan returning the first feature whose name equals the argument, or null when none
     * does.
     */
    public TPStaticFeature staticFeatureWithName(String name)
    {
        for (TPStaticFeature feature : staticFeatures()) {
            if (feature.name().equals(name)) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Replaces this library's contents from a JSON description under the instance lock; any
     * exception is printed and stops the update partway, leaving whatever was parsed so far.
     * Categories and documents are inserted first so that the later sections (document features,
     * root categories, category items) can resolve them by identifier.
     */
    public synchronized void updateWithJSON(JSONObject object)
    {
        try {
            indexIdentifier = object.getString("identifier");
            // Registers this instance with the manager under libraryIdentifier before the rest of
            // the parse runs, so the registration holds even if a later step throws.
            TPLibraryManager.getInstance().addLibrary(this, libraryIdentifier);
            // The value is discarded, but getString throws when the key is missing, which ends the
            // update here.
            object.getString("language");
            assetBaseURL = Uri.parse(object.getString("asset-base-url"));
            preamble = object.optString("preamble");
            allowsSharing = object.optBoolean("allows-sharing", true);
            object.optBoolean("allows-library-sharing", false);
            allowsCategoryNotifications = object.optBoolean("category-notifications-enabled", true);
            title = object.optString("title");

            // Resets the derived collections so the sections below rebuild them from scratch;
            // localCategories and bookmarks are not reset and survive an update.
            alternates = null;
            assets = null;
            nodes = null;
            features = null;
            rootCategories = null;
            staticFeatures = null;

            JSONObject assetSizes = object.optJSONObject("asset-sizes");
            // If we don't have assetSize information, just use an empty JSONObject to make the following
            // calls easier
            if (assetSizes == null) {
                // With an empty object, every later size lookup falls back to the lookup's default
                // rather than needing a null check.
                assetSizes = new JSONObject();
            }

            JSONObject appearance = object.optJSONObject("appearance");
            if (appearance != null) {
                JSONObject buttonStyle = appearance.optJSONObject("button");
                if (buttonStyle != null) {
                    this.buttonStyle = new TPKnowledgeUIButtonStyle(buttonStyle, this, assetSizes);
                }
            }

            // Only sets the flag to true; an update whose options omit completionCheckbox leaves
            // the previous value in place.
            JSONArray toolbarOptions = object.optJSONArray("document-toolbar-options");
            if (toolbarOptions != null) {
                for (int i = 0 ; i < toolbarOptions.length() ; i++) {
                    String option = toolbarOptions.getString(i);
                    if (option.contentEquals("completionCheckbox")) {
                        documentToolbarShowsCompletionCheckbox = true;
                    }
                }
            }

            // Each key is a file extension mapped to a type identifier, e.g. an entry "pdf" with
            // its identifier produces one alternate type for that extension.
            JSONObject alternates = object.optJSONObject("alternates");
            if (alternates != null) {
                Iterator<String> extensions = alternates.keys();
                while (extensions.hasNext()) {
                    String extension = extensions.next();
                    String identifier = alternates.optString(extension);
                    TPAlternateDocumentType alternate = TPAlternateDocumentType.alternateDocumentWithExtension(
                            extension, identifier, this);
                    alternates().add(alternate);
                }
            }

            JSONArray categories = object.optJSONArray("categories");
            if (categories != null) {
                for (int i = 0 ; i < categories.length() ; i++) {
                    JSONObject category = categories.optJSONObject(i);
                    // The insert helper receives this library, so it can add the category to this
                    // library's sets as it parses.
                    TPCategory.insertOrUpdateCategoryWithJSONObject(category, assetSizes, this);
                }
            }

            JSONArray documents = object.optJSONArray("documents");
            if (documents != null) {
                for (int i = 0 ; i < documents.length() ; i++) {
                    JSONObject document = documents.optJSONObject(i);
                    TPDocument.insertOrUpdateDocumentWithJSONObject(document, assetSizes, this);
                }
            }

            JSONObject originalDocumentFeatures = object.optJSONObject("document-features");
            if (originalDocumentFeatures != null) {
                Iterator<String> documentFeatures = originalDocumentFeatures.keys();
                while (documentFeatures.hasNext()) {
                    String featureName = documentFeatures.next();
                    String documentIdentifier = originalDocumentFeatures.optString(featureName);
                    // A feature naming a document identifier that the documents section did not
                    // produce is skipped.
                    TPDocument document = TPDocument.documentWithIdentifier(documentIdentifier);
                    if (document != null) {
                        TPLibraryFeature.insertOrUpdateFeatureWithName(featureName, document, this);
                    }
                }
            }

            JSONObject staticFeatures = object.optJSONObject("static-features");
            if (staticFeatures != null) {
                updateStaticFeaturesFromJSONObject(staticFeatures, assetSizes);
            }

            // Root categories are listed by identifier only and are resolved against categories
            // already inserted above; unknown identifiers are dropped.
            JSONArray rootCategories = object.optJSONArray("root-categories");
            if (rootCategories != null) {
                for (int i = 0; i < rootCategories.length(); i++) {
                    String categoryIdentifier = rootCategories.optString(i);
                    TPCategory category = TPCategory.categoryWithIdentifier(categoryIdentifier);
                    if (category != null) {
                        addRootCategory(category);
                    }
                }
            }

            // A second pass over the same categories array fills in each category's items, which
            // can reference documents that only exist after the documents loop has run. Items keep
            // their listed order in a LinkedHashSet, and unresolved identifiers are skipped.
            JSONArray categoryItemsJSONArray = object.optJSONArray("categories");
            if (categoryItemsJSONArray != null) {
                for (int i = 0 ; i < categoryItemsJSONArray.length() ; i++) {
                    JSONObject categoryObject = categoryItemsJSONArray.optJSONObject(i);
                    // A null entry in the array (optJSONObject returns null for non-objects)
                    // throws here and ends the update.
                    String categoryIdentifier = categoryObject.optString("identifier");
                    TPCategory category = TPCategory.categoryWithIdentifier(categoryIdentifier);
                    if (category != null) {
                        JSONArray itemsJSONArray = categoryObject.optJSONArray("items");
                        if (itemsJSONArray != null) {
                            LinkedHashSet<TPIndexNode> items = new LinkedHashSet<TPIndexNode>();
                            for (int j = 0 ; j < itemsJSONArray.length() ; j++) {
                                String identifier = itemsJSONArray.optString(j);
                                TPIndexNode node = TPIndexNode.nodeWithIdentifier(identifier);
                                if (node != null) {
                                    items.add(node);
                                }
                            }
                            category.setItems(items);
                        }
                    }
                }
            }

            // Toolbar and store map are cleared so a description without toolbar-chrome leaves no
            // toolbar from an earlier update.
            toolbar = null;
            allStores = null;

            // Requires the key to be present and not JSON null; miscellaneous-assets is optional
            // and passed through as null when absent.
            if (object.has("toolbar-chrome") && !object.isNull("toolbar-chrome")) {
                JSONObject miscellaneousAssets = null;
                if (object.has("miscellaneous-assets") && !object.isNull("miscellaneous-assets")) {
                    miscellaneousAssets = object.getJSONObject("miscellaneous-assets");
                }
                toolbar = TPActionBar.getToolbarFromJson(object.getJSONArray("toolbar-chrome"),
                        miscellaneousAssets, assetSizes, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates or creates a static feature per name/URL pair and gives it an image asset built from
     * that URL. The asset size is looked up by URL in assetSizes and is 0 when absent, since
     * optLong defaults to 0.
     */
    public void updateStaticFeaturesFromJSONObject(JSONObject originalStaticFeatures, JSONObject assetSizes)
    {
        Iterator<String> staticFeatures = originalStaticFeatures.keys();
        while (staticFeatures.hasNext()) {
            String staticFeatureName = staticFeatures.next();
            String staticFeatureURL = originalStaticFeatures.optString(staticFeatureName);
            TPStaticFeature staticFeature = staticFeatureWithName(staticFeatureName);
            if (staticFeature == null) {
                staticFeature = new TPStaticFeature();
            }
            staticFeature.setName(staticFeatureName);
            staticFeature.setLibrary(this);
            long staticFeatureSize = assetSizes.optLong(staticFeatureURL);
            TPAsset asset = TPAsset.assetWithName(staticFeatureName, "image", staticFeatureURL, staticFeatureSize, this);
            staticFeature.setAsset(asset);
        }
    }

    /**
     * Collects the category nodes into a new TreeSet, so callers get a sorted copy rather than a
     * view of nodes.
     */
    public synchronized Set<TPCategory> allCategories()
    {
        Set<TPCategory> allCategories = new TreeSet<TPCategory>();
        for (TPIndexNode node : nodes) {
            if (node instanceof TPCategory) {
                TPCategory category = (TPCategory)node;
                allCategories.add(category);
            }
        }
        return allCategories;
    }

    public synchronized Set<TPDocument> allDocuments()
    {
        TreeSet<TPDocument> allDocuments = new TreeSet<TPDocument>();
        for (TPIndexNode node : nodes()) {
            if (node instanceof TPDocument) {
                TPDocument document = (TPDocument)node;
                allDocuments.add(document);
            }
        }
        return allDocuments;
    }

    /**
     * Root categories come first, then local ones; a category qualifies only if it is visible and
     * has at least one visible item.
     */
    public synchronized ArrayList<TPCategory> visibleCategories()
    {
                   ArrayList<TPCategory>  visibleCategories = new ArrayList<TPCategory>();
        for (TPCategory rootCategory : rootCategories()) {
            if (rootCategory.isVisible()) {
                if (rootCategory.visibleItems().size() > 0) {
                    visibleCategories.add(rootCategory);
                }
            }
        }
        for (TPCategory localCategory : localCategories()) {
            if (localCategory.isVisible()) {
                if (localCategory.visibleItems().size() > 0) {
                    visibleCategories.add(localCategory);
                }
            }
        }
        return visibleCategories;
    }

    /**
     * Builds the app's own categories as JSON and inserts them like server categories: a
     * saved-articles category only when the control saves documents to a category, and a
     * downloaded-media category always. Each uses a fixed identifier and localized title and
     * description, is added as a local category and then loads its items. Any exception is
     * swallowed, so a failure on the first category also skips the second.
     */
    public synchronized void createSpecialCategories()
    {
        FMSApplication app = FMSApplication.getInstance();
        try {
            TouchpointControl control = DocumentFactory.getInstance().getTouchpointControl();
            if (control.getDocumentSaveMethod() == TouchpointControl.DocumentSaveMethod.SavedCategory) {
                JSONObject savedArticles = new JSONObject();
                savedArticles.put("identifier", "345C5840-3000-441A-A6EF-BC405463467C");
                savedArticles.put("title", app.getString(R.string.touchpoint_saved_articles_title));
                savedArticles.put("description", app.getString(R.string.touchpoint_saved_articles_description));
                savedArticles.put("metadata", new JSONObject());
                savedArticles.put("assets", new JSONObject());
                TPCategory category = (TPCategory) TPIndexNode.insertOrUpdateNode(savedArticles, null, this,
                        TPCategory.class);
                addLocalCategory(category);
                category.loadItems();
            }

            JSONObject downloadedMedia = new JSONObject();
            downloadedMedia.put("identifier", "5011F71A-D289-49A0-BA71-E304D466E279");
            downloadedMedia.put("title", app.getString(R.string.touchpoint_downloaded_media_title));
            downloadedMedia.put("description", app.getString(R.string.touchpoint_downloaded_media_description));
            downloadedMedia.put("metadata", new JSONObject());
            downloadedMedia.put("assets", new JSONObject());
            TPCategory category = (TPCategory)TPIndexNode.insertOrUpdateNode(downloadedMedia, null, this,
                    TPCategory.class);
            addLocalCategory(category);
            category.loadItems();
        } catch (Exception e) {
        }
    }

    public synchronized void markAllDocumentsAsRead()
    {
        // One Date instance is shared, so every document gets the same read time.
        Date dateRead = new Date();

        for (TPIndexNode node : nodes()) {
            if (node instanceof TPDocument) {
                TPDocument document = (TPDocument)node;
                document.setDateRead(dateRead);
            }
        }
    }

    public Set<TPBookmark> bookmarks()
    {
        if (bookmarks == null) {
            bookmarks = new TreeSet<TPBookmark>();
        }
        return bookmarks;
    }

    public void addBookmark(TPBookmark bookmark)
    {
        bookmarks().add(bookmark);
    }

    /**
     * Checks for an existing bookmark first, so repeated calls create at most one bookmark per
     * document in this library.
     */
    public void addBookmarkForDocument(TPDocument document)
    {
        if (TPBookmark.bookmarkForDocumentInLibrary(document, this) == null) {
            TPBookmark.addBookmarkForDocumentInLibrary(document, this);
        }
    }

    public void removeBookmarkForDocument(TPDocument document)
    {
        TPBookmark bookmark = TPBookmark.bookmarkForDocumentInLibrary(document, this);
        if (bookmark != null) {
            TPBookmark.removeBookmark(bookmark);
        }
    }
    /**
     * Toggles: adds a bookmark when the document has none here, otherwise removes the one found.
     */
    public void addOrRemoveBookmarkForDocument(TPDocument document)
    {
        TPBookmark bookmark = TPBookmark.bookmarkForDocumentInLibrary(document, this);
        if (bookmark == null) {
            addBookmarkForDocument(document);
        } else {
            removeBookmarkForDocument(document);
        }
    }

    /**
     * Returns documents matching the search term, sorted by TreeSet order. Exact mode matches the
     * phrase anywhere in the lowercased title, detailed description or any keyword. Any mode
     * requires at least one term in the lowercased title (none with no terms), and the remaining
     * mode requires every term in the title (all documents with no terms). Terms are compared as
     * given, against lowercased titles.
     */
    public Set<TPDocument> documentsWithTitleContainingSearchTerm(TPSearchTerm searchTerm)
    {
        Set<TPDocument> returnValue = new TreeSet<TPDocument>();

        String test = "";
        String regex = "";

        TPSearchTerm.SearchType searchType = searchTerm.searchType();
        if (searchType == TPSearchTerm.SearchType.SearchTypeExact) {
            test = searchTerm.searchString();
            // The words are matched literally; any run of whitespace between them matches any
            // other, and the match may span lines.
            test = test.trim();
            test = test.toLowerCase();
            // Quoting protects regex characters, then each whitespace run closes and reopens the
            // quote around \s+. For "red  car" this gives \Qred\E\s+\Qcar\E, and the regex becomes
            // (?s).*\Qred\E\s+\Qcar\E.*, matching "big red\ncar". An empty search string yields
            // (?s).*\Q\E.*, which matches every document.
            test = Pattern.quote(test).replaceAll("\\s+", "\\\\E\\\\s+\\\\Q");
            regex = "(?s).*" + test + ".*";
        }
        Set<TPDocument> allDocuments = allDocuments();
        for (TPDocument document : allDocuments) {
            String title = document.title().toLowerCase();
            String detail = document.detailedDescription().toLowerCase();
            boolean validDocument = true;

            if (searchType == TPSearchTerm.SearchType.SearchTypeExact) {
                // matches requires the whole string to match, which is why the regex is wrapped in
                // .* on both sides.
                validDocument = title.matches(regex) || detail.matches(regex);
                if (!validDocument) {
                    ArrayList<String> keywords = document.getKeywords();
                    for (String keyword : keywords) {
                        validDocument = keyword.toLowerCase().matches(regex);
                        if (validDocument) {
                            break;
                        }
                    }
                }
            }
            else if (searchType == TPSearchTerm.SearchType.SearchTypeAny) {
                validDocument = false;
                String[] terms = searchTerm.terms();
                for (String word : terms) {
                    validDocument = title.contains(word);
                    if (validDocument == true) {
                        break;
                    }
                }
            }
            else {
                String[] terms = searchTerm.terms();
                for (String word : terms) {
                    validDocument = title.contains(word);
                    if (validDocument == false) {
                        break;
                    }
                }
            }
            if (validDocument) {
                returnValue.add(document);
            }
        }
        return returnValue;
    }

    @Override
    public int compareTo(TPLibrary library)
    {
        return getLibraryIdentifier().compareTo(library.getLibraryIdentifier());
    }

    public Set<String> userLikes()
    {
        if (userLikes == null) {
            userLikes = new HashSet<String>();
        }
        return userLikes;
    }

    public Map<String, Integer> likeCounts()
    {
        if (likeCounts == null) {
            likeCounts = new HashMap<String, Integer>();
        }
        return likeCounts;
    }

    /**
     * Returns 0 when the document has no recorded count.
     */
    public int getLikesCountForDocumentId(String identifier)
    {
        int returnValue = 0;
        Integer likeCount = likeCounts().get(identifier);
        if (likeCount != null) {
            returnValue = likeCount;
        }
        return returnValue;
    }

    public boolean getUserLikeForDocumentId(String identifier)
    {
        boolean userLikes = this.userLikes().contains(identifier);
        return userLikes;
    }

    /**
     * Each section is replaced only when its key is present, so an update carrying just user-likes
     * keeps the old counts. Exceptions are swallowed, which can leave a section partly filled.
     */
    public void updateLikesWithJSON(JSONObject object)
    {
        try {
            if (object.has("like-counts")) {
                likeCounts = new HashMap<String, Integer>();
                JSONObject originalLikeCounts = object.getJSONObject("like-counts");
                Iterator<String> likeCounts = originalLikeCounts.keys();
                while (likeCounts.hasNext()) {
                    String key = likeCounts.next();
                    // optInt stores 0 for a value that is not a number.
                    Integer value  = originalLikeCounts.optInt(key);
                    this.likeCounts.put(key, value);
                }
            }
            if (object.has("user-likes")) {
                userLikes = new HashSet<String>();
                JSONArray originalUserLikes = object.getJSONArray("user-likes");
                for (int i = 0 ; i < originalUserLikes.length() ; i++) {
                    String value = originalUserLikes.getString(i);
                    userLikes.add(value);
                }
            }
        } catch (Exception exception) {
        }
    }

    public boolean isAllowsCategoryNotifications()
    {
        return allowsCategoryNotifications;
    }

    public boolean isAllowsSharing()
    {
        return allowsSharing;
    }

    public HashMap<String, TPStoreInformation> allStores()
    {
        if (allStores == null) {
            allStores = new HashMap<>();
        }
        return allStores;
    }

    /**
     * Returns the stored default location if it still exists as a store, refreshing the stored
     * name when the store's current name differs. Otherwise, when exactly one store is known, its
     * key is returned; in all other cases the result is an empty string.
     */
    public String defaultLocationId() {
        String returnValue = "";
        String preferencesName = DocumentFactory.getInstance().getTouchpointControl().getPreferencesName();
        String defaultLocationId = FMSPreferences.preferenceString(preferencesName, "DEFAULT_LOCATION_ID");
        TPStoreInformation location = TPStoreInformation.getStoreInformationByID(defaultLocationId);
        if (location != null) {
            returnValue = defaultLocationId;
            String defaultLocationName = FMSPreferences.preferenceString(preferencesName, "DEFAULT_LOCATION_NAME");
            String currentLocationName = location.getName();
            if (!currentLocationName.equals(defaultLocationName)) {
                FMSPreferences.setPreferenceString(preferencesName, "DEFAULT_LOCATION_NAME", currentLocationName);
            }
        } else if (allStores().size() == 1) {
            // With a single entry, the loop reads that entry and stops at once.
            for (Map.Entry<String, TPStoreInformation> entry : allStores().entrySet()) {
                String key = entry.getKey();
                returnValue = key != null ? key : "";
                break;
            }
        }
        return returnValue;
    }
}
