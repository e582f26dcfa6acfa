/*
 * Callback through which a list reports the index node that was clicked.
 */
package com.zalnolin.touchpoint.fragments;

import com.zalnolin.touchpoint.model.TPIndexNode;

public interface TPKnowledgeUIItemClickedListener
{
    void itemClicked(TPIndexNode item);
}
