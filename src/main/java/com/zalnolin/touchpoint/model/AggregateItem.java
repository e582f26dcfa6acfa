/*
 * Holds one content entry read from a JSON object, together with the titles of the section and
 * subsection it belongs to. The summary is returned as HTML or as plain text depending on its
 * declared format, and the other getter returns an empty string.
 */
package com.zalnolin.touchpoint.model;

import org.json.JSONObject;

public class AggregateItem {
  private final String sectionTitle;
  private final String subsectionTitle;

  private String title;
  private String source;
  private String summary;
  private String contentId;
  private String summaryFormat;
  private String sourceURl;

  public AggregateItem(JSONObject jsonObject, String title, String subsectionTitle) {
    this.sectionTitle = title;
    this.subsectionTitle = subsectionTitle;

    // optString returns an empty string for a missing key, so with an object every field is
    // non-null; with a null object the fields all stay null.
    if (jsonObject != null) {
      this.title = jsonObject.optString("title");
      this.source = jsonObject.optString("source");
      this.summary = jsonObject.optString("summary");
      this.contentId = jsonObject.optString("contentid");
      this.summaryFormat = jsonObject.optString("summary_format");
      this.sourceURl = jsonObject.optString("source_url");
    }
  }

  public String getSectionTitle() {
    return this.sectionTitle;
  }

  public String getSubsectionTitle() {
    return this.subsectionTitle;
  }
  public String getTitle() {
    return this.title;
  }
  public String getSource() {
    return this.source;
  }
  public String getSummary() {
    return this.summary;
  }
  public String getContentId() {
    return this.contentId;
  }
  public String getSummaryFormat() {
    return this.summaryFormat;
  }
  public String getSourceURl() { return this.sourceURl; }

  private boolean hasHTMLText() {
    return this.summaryFormat.equals("text/html");
  }
  /**
   * For example, a summary_format of text/plain makes this return an empty string, while
   * getPlainText returns the summary.
   */
  public String getHtmlText() {
    return this.hasHTMLText() ? this.summary : "";
  }
  private boolean hasPlainText() {
    return this.summaryFormat.equals("text/plain");
  }
  public String getPlainText() {
    return this.hasPlainText() ? this.summary : "";
  }
  /**
   * True only when the source field holds at least one character.
   */
  public boolean hasSource() {
    return this.source.length() > 0;
  }
}
