/*
 * Models one library document and builds it from catalogue JSON.
 * insertOrUpdateDocumentWithJSONObject picks a subclass from "docType" and gets the node from
 * TPIndexNode.insertOrUpdateNode. It then calls setAttributesFromJSONObject, which subclasses
 * override after calling super, to fill MIME type, assets, navigation, completion, availability
 * and privacy. Read state lives in app preferences under the identifier plus "_dateRead", and
 * completion lives in TPDocumentCompletionTracker, so neither comes from the JSON. documentType is
 * supplied by each subclass and also serves as the content type of the "document" asset.
 */
package com.zalnolin.touchpoint.model.documents;

import android.net.Uri;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPAlternateDocumentType;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPAvailabilityDependency;
import com.zalnolin.touchpoint.model.TPBookmark;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPDependency;
import com.zalnolin.touchpoint.model.TPDocumentCompletionTracker;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.TPUnsatisfiedDependencyBehavior;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPDocument extends TPIndexNode {

    /**
     * How the next document is shown. The value is PUSH unless the navigation block names an
     * action other than "push".
     */
    public enum TPNextAction {
        PUSH,
        REPLACE
    }

    /**
     * Values that may appear in the "completion-mechanisms" array; the scene one is assumed when
     * that array is absent.
     */
    public static final String kCompletionMechanismDocument = "document";
    public static final String kCompletionMechanismScene = "scene";

    /**
     * Taken from the JSON "mimeType", or derived from the class name when that is empty.
     */
    private String mimeType;

    private boolean completable;

    /**
     * Rebuilt on each attribute load. It stays null if loading throws before reaching it.
     */
    private Set<String> completionMechanisms;

    /**
     * These three come from the "navigation" object and keep their earlier values when it is
     * absent.
     */
    private String nextDoc;
    private TPNextAction nextAction;
    private boolean showDone;

    private boolean hideToolbar;

    private Set<TPAlternateDocumentType> alternates;

    private Set<String> privacy;

    private Date dateCreated;
    private Date dateRead;
    private TPBookmark bookmark;

    /**
     * Maps a canonical class name to a MIME type by its suffix. Names not listed, such as the
     * image and file document classes, give null.
     */
    private static String mimeTypeForClass(String className) {
        if (className != null) {
            if (className.endsWith("AggregateDocument")) {
                return "application/x-touchpoint-aggregate-document";
            } else if (className.endsWith("AudioDocument")) {
                return "audio/aac";
            } else if (className.endsWith("EmbeddedDocument")) {
                return "application/x-touchpoint-embedded-document";
            } else if (className.endsWith("FormDocument")) {
                return "application/x-touchpoint-embedded-form";
            } else if (className.endsWith("HTMLDocument")) {
                return "text/html";
            } else if (className.endsWith("PDFDocument")) {
                return "application/pdf";
            } else if (className.endsWith("VideoDocument")) {
                return "video/mp4";
            }
        }
        return null;
    }

    /**
     * Returns null when "docType" is missing or not one of the listed values, or when node
     * creation throws. Errors while setting attributes are ignored and the document is still
     * returned.
     */
    public static TPDocument insertOrUpdateDocumentWithJSONObject(JSONObject object, JSONObject filesizes, TPLibrary library) {
        Class type = null;
        TPDocument document = null;
        try {
            switch (object.getString("docType")) {
                case "aggregate":
                    type = TPAggregateDocument.class;
                    break;
                case "document":
                    type = TPEmbeddedDocument.class;
                    break;
                case "form":
                    type = TPFormDocument.class;
                    break;
                case "pdf":
                    type = TPPDFDocument.class;
                    break;
                case "video":
                    type = TPVideoDocument.class;
                    break;
                case "audio":
                    type = TPAudioDocument.class;
                    break;
                case "html":
                    type = TPHTMLDocument.class;
                    break;
                case "image":
                    type = TPImageDocument.class;
                    break;
                case "file":
                    type = TPFileDocument.class;
                    break;
            }
            if (type == null) return null;

            document = (TPDocument) TPIndexNode.insertOrUpdateNode(object, filesizes, library, type);
        } catch (Exception ignored) {
            return null;
        }
        if (document != null) {
            try {
                // Dispatches to the subclass override, so subclass fields such as streaming URLs
                // are parsed after the base ones.
                document.setAttributesFromJSONObject(object, filesizes);
            } catch (Exception ignored) { }
        }
        return document;
    }

    /**
     * Null when no node has the identifier or the node found is not a TPDocument.
     */
    public static TPDocument documentWithIdentifier(String identifier) {
        TPIndexNode node = nodeWithIdentifier(identifier);
        if (node instanceof TPDocument) {
            return (TPDocument) node;
        }
        return null;
    }

    public Set<String> getCompletionMechanisms() {
        return completionMechanisms;
    }

    public boolean hideToolbar() {
        return hideToolbar;
    }


    public TPDocument.TPNextAction getNextAction() {
        return nextAction;
    }

    public String getNextDoc() {
        return nextDoc;
    }

    public boolean showDone() {
        return showDone;
    }

    /**
     * Never null: a document with no creation date reports the distant past, so it orders as the
     * oldest.
     */
    public Date dateCreated() {
        if (dateCreated == null) {
            dateCreated = FMSDate.distantPast();
        }
        return dateCreated;
    }

    public Date dateRead() {
        return dateRead;
    }

    public String mimeType() {
        return mimeType;
    }
    public TPBookmark bookmark() {
        return this.bookmark;
    }

    public void setBookmark(TPBookmark bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * Created lazily and insertion-ordered, so alternates keep the order they were added in.
     */
    public Set<TPAlternateDocumentType> alternates() {
        if (alternates == null) {
            alternates = new LinkedHashSet<>();
        }
        return alternates;
    }

    public Set<String> privacy() {
        if (privacy == null) {
            privacy = new LinkedHashSet<>();
        }
        return privacy;
    }

    /**
     * All steps share one try block. A missing "dateCreated" or "assets" key throws, skips every
     * later step and leaves later fields at their previous values. The stack trace is printed and
     * nothing is rethrown.
     */
    public void setAttributesFromJSONObject(JSONObject object, JSONObject filesizes) {
        try {
            dateCreated = FMSDate.dateFromISO8601String(object.getString("dateCreated"), new Date());
            try {
                // The read date comes from preferences, not JSON, so a reload keeps what
                // setDateRead stored. Any exception leaves it null.
                String prefKey = preferencesKeyForDateRead();
                dateRead = FMSDate.dateFromISO8601String(FMSPreferences.preferenceString(DocumentFactory.getInstance().getTouchpointControl().getPreferencesName(), prefKey));
            } catch (Exception ignored) {
                dateRead = null;
            }

            // optString gives "" when the key is absent, which triggers the class-based guess
            // below.
            mimeType = object.optString("mimeType");
            if (mimeType.isEmpty()) {
                // invent one
                mimeType = mimeTypeForClass(this.getClass().getCanonicalName());
            }

            JSONArray items = object.optJSONArray("alternates");
            if (items != null) {
                for (int index = 0 ; index < items.length() ; index++) {
                    // Alternates are created with an empty identifier; only the extension from the
                    // JSON is used.
                    String identifier = "";
                    String extension = items.getString(index);
                    alternates().add(TPAlternateDocumentType.alternateDocumentWithExtension(extension, identifier, this.library()));
                }
            }

            JSONObject json = object.getJSONObject("assets");
            String filename = json.optString("document");
            // Only a non-empty "document" filename becomes the "document" asset. Its size is
            // looked up in filesizes by that filename (0 if absent), and its type is
            // documentContentType().
            if (filename.length() > 0) {
                long contentLength = filesizes.optLong(filename);
                addAsset(TPAsset.assetWithName("document", documentContentType(), filename, contentLength, this.library()));
            }

            // Each feature entry maps a name to a filename and becomes an image asset named
            // "feature/<name>", so imageForFeature("cover") finds the "cover" file.
            JSONObject features = json.optJSONObject("features");
            if (features != null) {
                Iterator<String> keys = features.keys();
                while (keys.hasNext()) {
                    String feature = keys.next();
                    String key = features.getString(feature);
                        String type = "image";
                    long length = filesizes.optLong(key);
                    addAsset(TPAsset.assetWithName("feature/" + feature, type, key, length, this.library()));
                }
            }

            // Stored as an "image"-typed asset named "audio-background", the name localAssets
            // looks up.
            filename = json.optString("audio-background");
            if (filename.length() > 0) {
                long contentLength = filesizes.optLong(filename);
                addAsset(TPAsset.assetWithName("audio-background", "image", filename, contentLength, this.library()));
            }

            completable = object.optBoolean("completable");

            JSONObject info = object.optJSONObject("navigation");
            if (info != null) {
                nextDoc = info.optString("nextDoc");
                // A missing "nextAction" defaults to "push"; any other string, for example
                // "replace", yields REPLACE.
                nextAction = info.optString("nextAction", "push").contentEquals("push") ? TPNextAction.PUSH : TPNextAction.REPLACE;
                showDone = info.optBoolean("showDone");
            }

            // A fresh set on each load, so mechanisms from an earlier load do not linger.
            completionMechanisms = new HashSet<>();
            JSONArray completions = object.optJSONArray("completion-mechanisms");
            if (completions != null) {
                for (int index = 0 ; index < completions.length() ; index++) {
                    // Null results are skipped. An empty array leaves the set empty, without the
                    // scene default below.
                    String mechanism = completions.optString(index, null);
                    if (mechanism != null) {
                        completionMechanisms.add(mechanism);
                    }
                }
            } else {
                // Without completion-mechanisms, the scene mechanism is the default.
                completionMechanisms.add(kCompletionMechanismScene);
            }

            // The availability rule is appended to an ordered copy of any existing dependencies,
            // and the copy replaces them.
            JSONObject availability = object.optJSONObject("availability");
            if (availability != null) {
                TPAvailabilityDependency dependency = new TPAvailabilityDependency(availability);
                if (hasDependencies()) {
                    LinkedHashSet<TPDependency> dependencies = new LinkedHashSet<>(getDependencies());
                    dependencies.add(dependency);
                    setDependencies(dependencies);
                } else {
                    LinkedHashSet<TPDependency> dependencies = new LinkedHashSet<>();
                    dependencies.add(dependency);
                    setDependencies(dependencies);
                }
            }

            hideToolbar = object.optBoolean("toolbarHidden");

            // Items are added to the existing privacy set, which is not cleared first, so entries
            // from earlier loads remain.
            JSONArray privacy = object.optJSONArray("privacy");
            if (privacy != null) {
                for (int index = 0; index < privacy.length(); index++) {
                    String item = privacy.getString(index);
                    privacy().add(item);
                }
            }

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Subclasses inherit this, so a PDF document's "document" asset gets type "pdf".
     */
    public String documentContentType() {
        return documentType();
    }

    private String preferencesKeyForDateRead() {
        return identifier() + "_dateRead";
    }

    /**
     * Also writes the date to preferences under the identifier-based key that
     * setAttributesFromJSONObject reads back.
     */
    public void setDateRead(Date date) {
        dateRead = date;

        FMSPreferences.setPreferenceString(DocumentFactory.getInstance().getTouchpointControl().getPreferencesName(), preferencesKeyForDateRead(), FMSDate.stringFromDate(date));
    }

    /**
     * A document hidden by an unmet dependency counts as read, so it never shows as unread.
     */
    @Override
    public boolean isRead() {
        return (dateRead != null || ! isVisible());
    }

    @Override
    public boolean isUnread() {
        return (! isRead());
    }

    /**
     * Saved means being in the saved category, when one exists, or being bookmarked.
     */
    public boolean isSaved() {
        TPCategory category = TPCategory.savedCategory();
        return (category != null && this.categories().contains(category)) || (this.bookmark != null);
    }

    /**
     * Only the "hidden" unsatisfied-dependency behaviour can hide a document; in that case
     * availability decides.
     */
    @Override
    public boolean isVisible() {
        if (getUnsatisfiedBehavior() == TPUnsatisfiedDependencyBehavior.hidden) {
            return isAvailable();
        } else {
            return true;
        }
    }

    /**
     * Empty in the base class; each subclass returns its own type string.
     */
    public String documentType() {
        return "";
    }

    public ArrayList<TPAlternateDocumentType> sortedAlternates() {
        // TreeSet treats equal descriptions as duplicates, so alternates sharing a description
        // appear once, ordered by description.
        TreeSet<TPAlternateDocumentType> sortedSet = new TreeSet<>((d1, d2) -> d1.description().compareTo(d2.description()));
        sortedSet.addAll(alternates());
        return new ArrayList<>(sortedSet);
    }

    public Uri localDocumentURL() {
        return null;
    }

    public TPAsset content() {
        return assetWithName("document");
    }

    public TPAsset imageForFeature(String feature) {
        return assetWithName("feature/" + feature);
    }

    /**
     * Holds the thumbnail and audio background when present, but not the "document" asset.
     */
    public Set<TPAsset> localAssets() {
        Set<TPAsset> assets = new TreeSet<>();
        TPAsset asset = thumbnail();
        if (asset != null) {
            assets.add(asset);
        }
        asset = assetWithName("audio-background");
        if (asset != null) {
            assets.add(asset);
        }
        return assets;
    }

    /**
     * Empty when localDocumentURL gives null, as it does in the base class.
     */
    List<Uri> activityItems() {
        ArrayList<Uri> items = new ArrayList<>();
        Uri uri = localDocumentURL();
        if (uri != null) {
            items.add(uri);
        }
        return items;
    }

    /**
     * Completion is kept in the tracker keyed by identifier, so every instance with the same
     * identifier shares it.
     */
    @Override
    public boolean isCompleted() {
        return TPDocumentCompletionTracker.getInstance().getCompletion(identifier());
    }
    public void setCompleted(boolean isCompleted) {
        TPDocumentCompletionTracker.getInstance().setCompletion(identifier(), isCompleted);
    }
    /**
     * Comes from the JSON "completable" flag and is false when that flag is absent.
     */
    @Override
    public boolean isCompletable() {
        return completable;
    }
}
