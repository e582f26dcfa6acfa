/*
 * Feeds a ViewPager with one AggregateFragment per entry of the page map. Each fragment receives
 * only its position, not the items.
 */
package com.zalnolin.touchpoint.controls;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalnolin.touchpoint.fragments.AggregateFragment;
import com.zalnolin.touchpoint.model.AggregateItem;

import java.util.ArrayList;
import java.util.Map;

/**
 * One AggregateFragment per page of the aggregate document.
 */
public class AggregatePagerAdapter extends FragmentStatePagerAdapter {
    private final Map<Integer, ArrayList<AggregateItem>> pages;

    public AggregatePagerAdapter(FragmentManager fragmentManager, Map<Integer, ArrayList<AggregateItem>> pages) {
        // Only the visible fragment is resumed; the others stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return AggregateFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Reads the live map, so after the map is refilled a caller must call notifyDataSetChanged
        // for the pager to see the new count.
        return pages.size();
    }
}
