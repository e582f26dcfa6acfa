/*
 * Fills the inherited preamble, preambleAsset and indexNodes fields of TPKnowledgeUIAdapter for a
 * library's top level. Hidden root categories are left out, and the order of the rest is kept.
 */
package com.zalnolin.touchpoint.controls;

import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.TPKnowledgeUILibraryFragment;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.TPLibrary;

import java.util.ArrayList;

/**
 * Shows the library's preamble and a button for each visible root category.
 */
public class TPKnowledgeUILibraryAdapter extends TPKnowledgeUIAdapter {
    public TPKnowledgeUILibraryAdapter(TPKnowledgeUILibraryFragment fragment, TPLibrary library) {
        // The fragment must already be attached, since requireActivity throws otherwise, and its
        // activity must be a TPMainActivity for the cast to succeed.
        super((TPMainActivity) fragment.requireActivity(), fragment, library);

        this.preamble = library.getPreamble();
        this.preambleAsset = null;

        ArrayList<TPIndexNode> indexNodes = new ArrayList<>();
        for (TPCategory category : library.rootCategories()) {
            if (category.isVisible()) {
                indexNodes.add(category);
            }
        }

        // An empty list yields an empty array, not null.
        this.indexNodes = indexNodes.toArray(new TPIndexNode[0]);
    }
}
