/*
 * Builds a tree of sections from JSON. Each section keeps its title and a list of subsections, and
 * each subsection is itself a section that also holds a list of items. A subsection's sort order
 * is its position in the parent's JSON array, set by the parent while parsing.
 */
package com.zalnolin.touchpoint.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AggregateSection implements Comparable {
  private final ArrayList<AggregateSubSection> mSubsectionsList;
  protected String mTitle;
  protected int mSortOrder;

  public AggregateSection(JSONObject jsonObject) {
    // The list is created before any parsing, so getSubsectionsList never returns null, even for
    // null or bad JSON.
    this.mSubsectionsList = new ArrayList<AggregateSubSection>();

    if (jsonObject != null) {
      // A single failing subsection ends this loop, so the subsections after it are dropped; items
      // are instead skipped one at a time.
      try {
        this.mTitle = jsonObject.optString("title");
        JSONArray subsections = jsonObject.optJSONArray("subsections");
        if (subsections != null) {
          for (int i = 0; i < subsections.length(); i++) {
            AggregateSubSection subsection =
                new AggregateSubSection(subsections.getJSONObject(i), this.mTitle);
            subsection.setSortOrder(i);
            this.mSubsectionsList.add(subsection);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public ArrayList<AggregateSubSection> getSubsectionsList() {
    return this.mSubsectionsList;
  }
  public String getTitle() { return this.mTitle; }
  public int getSortOrder() { return this.mSortOrder; }
  public void setSortOrder(int sortOrder) { this.mSortOrder = sortOrder; }

  @Override
  public int compareTo(Object another) {
    return 0;
  }

  public static class AggregateSubSection extends AggregateSection {
    private final ArrayList<AggregateItem> mItemsList;

    public AggregateSubSection(JSONObject jsonObject, String title) {
      // The super call reads this subsection's own title, and any nested subsections, from the
      // same object.
      super(jsonObject);

      this.mItemsList = new ArrayList<>();

      JSONArray items = jsonObject.optJSONArray("items");
      if (items != null) {
        for (int i = 0; i < items.length(); i++) {
          try {
            // Items are given the parent title as their section title and this subsection's title
            // as their subsection title. A bad item is skipped and the loop goes on.
            this.mItemsList.add(new AggregateItem(items.getJSONObject(i), title, this.mTitle));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }

    public ArrayList<AggregateItem> getItemsList() {
      return this.mItemsList;
    }
  }
}
