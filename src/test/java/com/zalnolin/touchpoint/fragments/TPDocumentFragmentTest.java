/*
 * Checks which toolbar operations TPDocumentFragment offers for each document, given library-wide
 * settings and each document's own fields. The test fills an offline library with sharing allowed
 * and the completion checkbox enabled. It then adds one headless fragment per document and
 * compares the fragment's operations with the expected sets.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.dorteria.touchpoint.Application;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar.DocumentOperation;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPLibrary;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The toolbar buttons a document screen offers, from the build, the library and the document.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPDocumentFragmentTest {
    /**
     * Shared HTML-document fields with %s for the title. It ends in ", " so each caller appends
     * that document's own fields.
     */
    private static final String DOC = "\"title\": \"%s\", \"description\": \"\", \"docType\": \"html\", "
            + "\"dateCreated\": \"2024-01-02T03:04:05Z\", \"assets\": {}, \"documentURL\": \"http://localhost:8765/p.html\", ";

    @Test
    public void toolbarOperationsFollowLibraryAndDocument() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) FMSApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, nothing in the factory or library goes to a server.
        shadowOf(cm).setActiveNetworkInfo(null);
        DocumentFactory.initFactory(FMSApplication.getInstance(), "tpf-lib", null, "http://localhost:8765/");
        // "scene" is completable with no listed mechanism, "other" is completable through "quiz"
        // only, and "private" has "none" in its sharing metadata. The library itself allows
        // sharing and asks for the completion checkbox.
        new TPLibrary("tpf-lib").updateWithJSON(new JSONObject("{\"identifier\": \"i\", \"title\": \"L\", \"language\": \"en\", \"asset-base-url\": \"http://localhost:8765/assets\", "
                + "\"allows-sharing\": true, \"document-toolbar-options\": [\"completionCheckbox\"], \"asset-sizes\": {}, "
                + "\"root-categories\": [\"c\"], \"categories\": [{\"identifier\": \"c\", \"title\": \"C\", \"description\": \"\", "
                + "\"assets\": {}, \"items\": [\"scene\", \"other\", \"private\"]}], \"documents\": ["
                + "{\"identifier\": \"scene\", " + String.format(DOC, "Scene") + "\"completable\": true},"
                + "{\"identifier\": \"other\", " + String.format(DOC, "Other") + "\"completable\": true, \"completion-mechanisms\": [\"quiz\"]},"
                + "{\"identifier\": \"private\", " + String.format(DOC, "Private") + "\"metadata\": {\"sharing\": \"email,none\"}}]}"));
        // A fully set-up activity, so fragments can be committed to its fragment manager.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // Rating (target) and bookmark (the shipped save method) come with every document; the
        // checkbox only with the "scene" completion; "none" in the metadata stops sharing.
        EnumSet<DocumentOperation> common = EnumSet.of(DocumentOperation.rate, DocumentOperation.bookmark);
        EnumSet<DocumentOperation> scene = EnumSet.copyOf(common);
        scene.add(DocumentOperation.completeDocument);
        scene.add(DocumentOperation.share);
        EnumSet<DocumentOperation> other = EnumSet.copyOf(common);
        other.add(DocumentOperation.share);
        assertEquals(scene, operations(activity, "scene"));
        assertEquals(other, operations(activity, "other"));
        // "private" loses share and is not completable, so only the common operations remain.
        assertEquals(common, operations(activity, "private"));
    }

    /**
     * Builds a fragment for the document in category "c" and adds it with no container, tagged
     * with the document id. commitNow runs its lifecycle before the operations are read. The
     * result is copied into an EnumSet, so the comparison ignores order and collection type.
     */
    private static Set<DocumentOperation> operations(FragmentActivity activity, String documentId) {
        TPDocumentFragment fragment = new TPDocumentFragment();
        Bundle args = new Bundle();
        args.putString("categoryId", "c");
        args.putString("documentId", documentId);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, documentId).commitNow();
        Set<DocumentOperation> result = EnumSet.noneOf(DocumentOperation.class);
        for (Iterator<DocumentOperation> it = fragment.getDocumentOperations().iterator(); it.hasNext(); ) {
            result.add(it.next());
        }
        return result;
    }
}
