/*
 * Builds the knowledge adapter for one category with no preamble. Rows cover only the category's
 * visible items, in their original order. The fragment serves as both the activity source and the
 * click listener.
 */
package com.zalnolin.touchpoint.controls;

import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.TPKnowledgeUICategoryFragment;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;

import java.util.ArrayList;

public class TPKnowledgeUICategoryAdapter extends TPKnowledgeUIAdapter {
    public TPKnowledgeUICategoryAdapter(TPKnowledgeUICategoryFragment fragment, TPCategory category) {
        super((TPMainActivity) fragment.requireActivity(), fragment, category.library());

        this.preamble = null;
        this.preambleAsset = null;

        ArrayList<TPIndexNode> indexNodes = new ArrayList<>();
        for (TPIndexNode node : category.items()) {
            if (node.isVisible()) {
                indexNodes.add(node);
            }
        }

        this.indexNodes = indexNodes.toArray(new TPIndexNode[0]);
    }
}
