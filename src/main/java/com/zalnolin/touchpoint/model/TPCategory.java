package com.zalnolin.touchpoint.model;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an individual category in the system.
 */
public class TPCategory extends TPIndexNode {

    private static final String AllCategorieskey = "allCategories";
    private static final String AllDocumentsKey = "allDocuments";
    private static final String VisibleItemsKey = "visibleItems";
    private static final String SupportsSubscriptionsKey = "supportsSubscriptions";
    private static final String VisibleDocumentsKey = "visibleDocuments";

    private static final String UnreadItemsKey = "unreadItems";
    private static final String UnreadItemsSinceLastOpenKey = "unreadItemsSinceLastOpen";
    private static final String DateOfOldestUnreadItemSinceLastOpenKey = "dateOfOldestUnreadItemSinceLastOpen";
    private static final String SponsorKey = "sponsor";
    private static final String ParentCategoryKey = "parentCategory";
    private static final String IndexPathKey = "indexPath";

    /** Categories are automatically opened by default (overrides the global default for showAllExpanded). */
    private boolean autoOpen = false;

    /** For each session, the TPIndex will toggle to show this category if overriding global default. */
    private boolean isOpen = false;

    /** Have we shown this category at all during this session? */
    private boolean shownFirst = true;

    /**
     * Insertion order is kept, so the items appear in the order they were added or supplied.
     */
    private LinkedHashSet<TPIndexNode> items = new LinkedHashSet<>();
    private final Date dateLastOpened = FMSDate.distantPast();
    private TPCategoryPresentationMode presentation;
    private TPLibrary localLibrary;
    private TPLibrary rootLibrary;

    public static TPCategory categoryWithIdentifier(String identifier) {
        TPIndexNode node = TPIndexNode.nodeWithIdentifier(identifier);
        if (node instanceof TPCategory) return (TPCategory)node;

        return null;
    }

    /**
     * Categories are created or updated from feed JSON. An absent "presentation" or an unknown
     * value falls back to the default mode.
     */
    public static void insertOrUpdateCategoryWithJSONObject(JSONObject json, JSONObject assetCacheKeys, TPLibrary library) {
        TPCategory category = (TPCategory)insertOrUpdateNode(json, assetCacheKeys, library, TPCategory.class);
        JSONObject assetObj = json.optJSONObject("assets");
        if (assetObj != null) {
            String sponsorName = assetObj.optString(SponsorKey);
            if (sponsorName.length() > 0) {
                try {
                    // Throws when the asset cache keys have no entry for the sponsor name; that
                    // case is logged and the category stays without a sponsor.
                    TPAsset sponsorAsset = TPAsset.assetWithName(SponsorKey, "image", sponsorName, assetCacheKeys.getLong(sponsorName), library);
                    category.addAsset(sponsorAsset);
                } catch (Exception e) {
                    Log.d(FMSApplication.APP_LOG_TAG, "Error creating a sponsor asset " + sponsorName +  " on Category " + category.identifier());
                }
            }
        }

        // A missing or null "auto-open" leaves the current setting in place instead of resetting
        // it to false.
        if (json.has("auto-open") && !json.isNull("auto-open")) {
            category.setAutoOpen(json.optBoolean("auto-open"));
        }

        String presentation = json.optString("presentation");
        switch (presentation) {
            case "list":
                category.presentation = TPCategoryPresentationMode.TPCategoryPresentationModeList;
                break;
            case "gallery":
                category.presentation = TPCategoryPresentationMode.TPCategoryPresentationModeGallery;
                break;
            default:
                category.presentation = TPCategoryPresentationMode.TPCategoryPresentationModeDefault;
                break;
        }

        // build up the completion logic
        category.requireAllComplete = json.optBoolean("require-all-complete", false);
        JSONArray requirements = json.optJSONArray("completion-requirements");
        if (requirements != null) {
            // The list is created only when the key is present, so a category without requirements
            // keeps a null list and isCompletable() returns false for it.
            category.completionRequirements = new ArrayList<>();

            for (int i = 0; i < requirements.length(); ++i) {
                String identifier = requirements.optString(i);
                if (identifier != null) {
                    category.completionRequirements.add(identifier);
                }
            }
        }
    }


    /**
     * We define this as a constant here so that an app can reliably refer to the same
     * category in every document release. We define the identifier as a random GUID.
     */
    public static final String kSavedCategoryIdentifier = "345C5840-3000-441A-A6EF-BC405463467C";

    /**
     * We define this as a constant here so that an app can reliably refer to the same
     * category in every document release. We define the identifier as a random GUID.
     */
    public static final String kDownloadedAudioCategoryIdentifier = "5011F71A-D289-49A0-BA71-E304D466E279";

    /**
     * @return the special category used to track content the user has saved.
     */
    public static TPCategory savedCategory() {
        return categoryWithIdentifier(kSavedCategoryIdentifier);
    }

    /**
     * @return the special category used to track content the user has downloaded.
     */
    public static TPCategory downloadedAudioCategory() {
        return categoryWithIdentifier(kDownloadedAudioCategoryIdentifier);
    }

    public boolean isAutoOpen() { return this.autoOpen; }
    public void setAutoOpen(boolean aValue) { this.autoOpen = aValue; }
    /**
     * This has a side effect: the first call in a session may force the category open, and later
     * calls only report the stored state or the value passed to setOpen.
     */
    public boolean isOpen() {
        // On the first invocation within a session only, set to open if these conditions are true...
        boolean openUp = shownFirst &&
                (DocumentFactory.getInstance().isShowAllExpanded() || isAutoOpen());
        shownFirst = false;

        if (openUp) {
            isOpen = true;
        }

        return isOpen;
    }
    public void setOpen(boolean aValue) { this.isOpen = aValue; }

    public TPCategoryPresentationMode presentation() { return presentation; }

    public LinkedHashSet<TPIndexNode> items() { return this.items; }

    public enum TPCategoryPresentationMode {
        TPCategoryPresentationModeDefault,
        TPCategoryPresentationModeGallery,
        TPCategoryPresentationModeList
    }

    /**
     * Changes are written to preferences as diffs. One boolean key, named by the prefix plus the
     * item identifier, is kept per member; keys of removed items are deleted and keys for new
     * items are added.
     */
    private void saveItems() {
        // Certain special categories need their contents stored so they can be loaded later during
        // loadItems. Check this category to see if we need to do anything and look for the
        // appropriate actions.

        String prefix = "";
        if (identifier().equals(kSavedCategoryIdentifier)) prefix = "saved_";
        else if (identifier().equals(kDownloadedAudioCategoryIdentifier)) prefix = "downloadedAudio_";
        else return;

        String preferencesName = DocumentFactory.getInstance().getTouchpointControl().getPreferencesName();

        // Fetch a list of all the category members previously saved
        Set<String> savedIds = FMSPreferences.keysMatching(preferencesName, prefix + ".*");
        TreeSet<String> oldIds = new TreeSet<>();
        TreeSet<String> newIds = new TreeSet<>();

        for (String saveId : savedIds) {
            // replaceFirst treats the prefix as a regex; both prefixes contain only plain
            // characters.
            oldIds.add(saveId.replaceFirst(prefix, ""));
        }

        for (TPIndexNode node : items()) {
            String nodeId = node.identifier();
            if (oldIds.contains(nodeId)) {
                oldIds.remove(nodeId);
                continue;
            }

            newIds.add(nodeId);
        }

        // At this point, oldIds will have the ID of any category members
        // that need to be removed from the saved items list and newIds will have
        // the ID of any members that are new and need to be added.
        for (String removeId : oldIds) {
            FMSPreferences.removePreference(preferencesName, prefix + removeId);
        }

        for (String addId : newIds) {
            FMSPreferences.setPreferenceBoolean(preferencesName, prefix + addId, true);
        }
    }

    /**
     * Items are restored only when their identifiers still resolve to nodes; stale keys are
     * skipped but stay in preferences until the next saveItems.
     */
    public void loadItems() {
        // Certain special categories have their contents stored by saveItems so they can be
        // loaded here. Check this category to see if we need to do anything and look for the
        // appropriate actions.

        String prefix = "";
        if (identifier().equals(kSavedCategoryIdentifier)) prefix = "saved_";
        else if (identifier().equals(kDownloadedAudioCategoryIdentifier)) prefix = "downloadedAudio_";
        else return;

        // Fetch a list of all the category members previously saved
        String preferencesName = DocumentFactory.getInstance().getTouchpointControl().getPreferencesName();
        Set<String> savedIds = FMSPreferences.keysMatching(preferencesName, prefix + ".*");

        for (String saveId : savedIds) {
            String nodeId = saveId.replaceFirst(prefix, "");
            TPIndexNode node = TPIndexNode.nodeWithIdentifier(nodeId);
            if (node != null) {
                items().add(node);
                node.categories().add(this);
            }
        }
    }

    /**
     * The caller's set becomes the live item set and is not copied.
     */
    public void setItems(LinkedHashSet<TPIndexNode> set) {
        this.items = set;
        for (TPIndexNode node : set) {
            node.addCategory(this);
        }

        saveItems();
    }

    public void addItem(TPIndexNode node) {
        items().add(node);
        saveItems();
    }

    public void removeItem(TPIndexNode node) {
        items().remove(node);

        saveItems();
    }

    public void setLocalLibrary(TPLibrary library) {
        localLibrary = library;
    }

    @Override
    public boolean isRead() {
        boolean allRead = true;
        for (TPIndexNode item : visibleItems()) {
            allRead = item.isRead();
            if (!allRead) break;
        }

        return allRead;
    }

    @Override
    public boolean isVisible() {
        // A category is visible only when at least one of its items is visible. It is also hidden
        // when it is unavailable and its unsatisfied behaviour is hidden.
        boolean visible = false;
        for (TPIndexNode item : items()) {
            visible = item.isVisible();
            if (visible) break;
        }

        return !visible ||
                this.isAvailable() ||
                this.getUnsatisfiedBehavior() != TPUnsatisfiedDependencyBehavior.hidden ?
                visible :
                false;
    }

    /**
     * Return all the visible items in this category. This method traverses
     * the item hierarchy and returns the first level of visible nodes,
     * not necessarily a flat list of all underlying visible nodes.
     * @return All visible items in this category. It does not traverse down
     *      to child categories and return all the their documents.
     */
    public LinkedHashSet<TPIndexNode> visibleItems() {
        LinkedHashSet<TPIndexNode> result = new LinkedHashSet<>();
        for (TPIndexNode item : items()) {
            if (item.isVisible()) result.add(item);
        }

        return result;
    }

    public LinkedHashSet<TPDocument> visibleDocuments() {
        LinkedHashSet<TPDocument> result = new LinkedHashSet<>();
        for (TPIndexNode item : visibleItems()) {
            if (item instanceof TPDocument) result.add((TPDocument)item);
        }

        return result;
    }

    public LinkedHashSet<TPIndexNode> unreadItems() {
        LinkedHashSet<TPIndexNode> result = new LinkedHashSet<TPIndexNode>();
        for (TPIndexNode item : visibleItems()) {
            if (item.isUnread()) {
                result.add(item);
            }
        }

        return result;
    }

    public LinkedHashSet<TPCategory> allCategories() {
        LinkedHashSet<TPCategory> result = new LinkedHashSet<TPCategory>();
        for (TPIndexNode item : items()) {
            if (item instanceof TPCategory) {
                result.add((TPCategory)item);
            };
        }

        return result;
    }

    public LinkedHashSet<TPDocument> allDocuments() {
        LinkedHashSet<TPDocument> result = new LinkedHashSet<TPDocument>();
        for (TPIndexNode item : items()) {
            if (item instanceof TPDocument) {
                result.add((TPDocument)item);
            };
        }

        return result;
    }


    public LinkedHashSet<TPIndexNode> unreadItemsSinceDate(Date date) {
        if (date == null) return new LinkedHashSet<>();

        LinkedHashSet<TPIndexNode> unreadItems = this.unreadItems();
        LinkedHashSet<TPIndexNode> newItems = new LinkedHashSet<>();

        for (TPIndexNode node : unreadItems) {
            if (node instanceof TPDocument) {
                TPDocument documentNode = (TPDocument)node;
                if (documentNode.dateCreated().after(date)) newItems.add(node);
            } else if (node instanceof TPCategory) {
                TPCategory categoryNode = (TPCategory)node;
                if (categoryNode.unreadItemsSinceDate(date).size() > 0) newItems.add(node);
            }
        }

        return newItems;
    }

    public LinkedHashSet<TPIndexNode> unreadItemsSinceLastOpen() {
        return this.unreadItemsSinceDate(this.dateLastOpened);
    }

    public boolean supportsSubscriptions() {
        if (localLibrary != null) return false;
        return library().isAllowsCategoryNotifications();
    }

    /**
     * Items whose dates compare equal collapse into one entry in the TreeSet, which is harmless
     * because only the earliest date is used. When there are no unread items since the last open,
     * the distant past is returned.
     */
    public Date dateOfOldestUnreadItemSinceLastOpen() {
        TreeSet<TPIndexNode> sortedItems = new TreeSet<TPIndexNode>(new Comparator<TPIndexNode>() {
            @Override
            public int compare(TPIndexNode n1, TPIndexNode n2) {
                Date d1 = null;
                Date d2 = null;
                if (n1 instanceof TPCategory) {
                    TPCategory category1 = (TPCategory)n1;
                    d1 = category1.dateOfOldestUnreadItemSinceLastOpen();
                } else {
                    TPDocument doc1 = (TPDocument)n1;
                    d1 = doc1.dateCreated();
                }

                if (n2 instanceof TPCategory) {
                    TPCategory category2 = (TPCategory)n2;
                    d2 = category2.dateOfOldestUnreadItemSinceLastOpen();
                } else {
                    TPDocument doc2 = (TPDocument)n2;
                    d2 = doc2.dateCreated();
                }

                return d1.compareTo(d2);
            }
        });
        sortedItems.addAll(unreadItemsSinceLastOpen());

        // return the first (lowest value) date
        Date result = null;
        if (sortedItems.isEmpty()) {
            result = FMSDate.distantPast();
        } else{
            TPIndexNode topNode = sortedItems.first();
            if (topNode instanceof TPCategory) {
                TPCategory category1 = (TPCategory)topNode;
                result = category1.dateOfOldestUnreadItemSinceLastOpen();
            } else {
                TPDocument doc1 = (TPDocument)topNode;
                result = doc1.dateCreated();
            }
        }

        return result;
    }

    public TPAsset sponsor() {
        return assetWithName(SponsorKey);
    }

    /**
     * The first category of a LinkedHashSet is the one added first, which is treated as the
     * parent.
     */
    public TPCategory parentCategory() {
        Set<TPCategory> categories = categories();
        if (categories().size() == 0) return null;

        Object[] parentCategory = categories.toArray();
        return (TPCategory)parentCategory[0];
    }

    /// Complex logic for categories with more robust data
    @Override
    public boolean isCompletable() {
        return completionRequirements != null ? !completionRequirements.isEmpty() : false;
    }

    @Override
    public boolean isCompleted() {
        // With requireAllComplete every listed node must be completed, otherwise one completed
        // node is enough.
        if (isCompletable()) {
            if (requireAllComplete) {
                for (String id : completionRequirements) {
                    TPIndexNode node = TPIndexNode.nodeWithIdentifier(id);
                    if (node == null || !node.isCompleted()) return false;
                }

                return true;
            } else {
                for (String id : completionRequirements) {
                    TPIndexNode node = TPIndexNode.nodeWithIdentifier(id);
                    if (node != null && node.isCompleted()) return true;
                }
            }
        }

        return false;
    }

    boolean requireAllComplete; // if true, all criteria must be met to be considered complete. false -> any criteria must be met
    ArrayList<String> completionRequirements;
}
