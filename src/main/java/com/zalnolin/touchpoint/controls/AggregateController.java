/*
 * Turns an aggregate JSON file into a map from page number to the items on that page, which
 * readers reach through the shared instance. createInstance must run before getInstance.
 * getContent refills the map on a worker thread and reports through a Handler. The map is shared
 * and not synchronised, so readers should wait for that message before using it.
 */
package com.zalnolin.touchpoint.controls;

import android.content.Context;
import android.os.Handler;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.model.AggregateItem;
import com.zalnolin.touchpoint.model.AggregateSection;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lays the items of an aggregate document out into pages. The file is one JSON section (a title
 * and its subsections); every subsection's items fill pages of ITEMS_PER_PAGE, numbered from 0 in
 * file order.
 */
public class AggregateController {
    static final int ITEMS_PER_PAGE = 3;

    private static AggregateController instance;

    private final Context context;
    /**
     * A LinkedHashMap keeps pages in insertion order, which matches key order because the keys are
     * 0, 1, 2 and so on. Example: a subsection of 4 items then one of 2 gives pages 0:[a,b,c],
     * 1:[d], 2:[e,f].
     */
    private final Map<Integer, ArrayList<AggregateItem>> pagesVsItems = new LinkedHashMap<>();

    private AggregateController(Context context) {
        this.context = context;
    }

    public static void createInstance(Context context) {
        instance = new AggregateController(context);
    }

    /**
     * Returns whatever createInstance last stored, or null before it has run.
     */
    public static AggregateController getInstance(Context context) {
        return instance;
    }

    public Map<Integer, ArrayList<AggregateItem>> getPagesVsItems() {
        return pagesVsItems;
    }

    /**
     * Parses the file on a background thread, then sends what 1 on success or 0 on failure.
     */
    public void getContent(final File file, final Handler handler) {
        new Thread(() -> {
            boolean ok;
            try {
                AggregateSection section = new AggregateSection(new JSONObject(FMSFile.stringFromFile(file)));
                // Cleared only after the JSON has been read and parsed, so a file that fails at
                // that stage leaves the previous pages in place.
                pagesVsItems.clear();
                for (AggregateSection.AggregateSubSection subsection : section.getSubsectionsList()) {
                    ArrayList<AggregateItem> page = null;
                    for (AggregateItem item : subsection.getItemsList()) {
                        // A new page starts at each subsection's first item, because page is reset
                        // per subsection, and also whenever the current page already holds
                        // ITEMS_PER_PAGE items.
                        if (page == null || page.size() == ITEMS_PER_PAGE) {
                            page = new ArrayList<>();
                            // The key is the current map size, which numbers the pages
                            // consecutively from 0.
                            pagesVsItems.put(pagesVsItems.size(), page);
                        }
                        page.add(item);
                    }
                }
                // A file that yields no items at all counts as a failure.
                ok = !pagesVsItems.isEmpty();
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
            handler.sendEmptyMessage(ok ? 1 : 0);
        }).start();
    }
}
