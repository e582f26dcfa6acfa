/*
 * Links a feature name to the document it points at, and keeps at most one feature per name in a
 * library by searching before adding.
 */
package com.zalnolin.touchpoint.model;

import com.zalnolin.touchpoint.model.documents.TPDocument;

/**
 * A named document of a library, from the index's "document-features" map.
 */
public class TPLibraryFeature {
    private String name;
    private TPDocument document;

    public String name() { return name; }

    public TPDocument document() { return document; }

    /**
     * Points the library's feature of this name at the document, adding the feature to the library
     * when it has none of that name yet.
     */
    public static TPLibraryFeature insertOrUpdateFeatureWithName(String featureName, TPDocument document, TPLibrary library)
    {
        // The search is linear and matches the exact, case-sensitive name. The first match is
        // updated in place and returned, so an existing feature object keeps its identity and
        // anyone holding it sees the new document.
        for (TPLibraryFeature feature : library.features()) {
            if (feature.name.equals(featureName)) {
                feature.document = document;
                return feature;
            }
        }
        // When nothing matches, a new feature is built and added to the library. A later call with
        // the same name then finds it and updates it instead of adding a duplicate.
        TPLibraryFeature feature = new TPLibraryFeature();
        feature.name = featureName;
        feature.document = document;
        library.addFeature(feature);
        return feature;
    }
}
