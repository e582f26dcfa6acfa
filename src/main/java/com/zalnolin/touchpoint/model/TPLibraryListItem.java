package com.zalnolin.touchpoint.model;

import com.google.gson.annotations.SerializedName;

/**
 * A TPLibraryListItem represents a touchpoint library, usually as the result
 * of getting a list of libraries from the touchpoint service.
 */
public class TPLibraryListItem {
    /**
     * Starts as an empty string rather than null, so getId() returns "" until setId is called. It
     * has no SerializedName, so Gson matches it by the field name "id".
     */
    private String id = "";

    /**
     * The library identifier.
     * @return Returns a charsequence that identifies the library.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the library identifier.
     * @param value The new library identifier.
     */
    public void setId(String value) {
        id = value;
    }

    /**
     * The SerializedName keys must match the service's JSON keys exactly. Fields whose key is
     * missing from the response stay null.
     */
    @SerializedName("title")
    private String title;

    /**
     * The displayable title of the library.
     * @return Returns the title of the library.
     */
    public String getTitle() {
        return title;
    }

    @SerializedName("description")
    private String description;

    /**
     * The description of the contents of the library.
     * @return Returns the description of the library.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Boxed Integer, so a missing count reads as null rather than 0. Callers must check for null
     * before unboxing.
     */
    @SerializedName("subscriber-count")
    private Integer subscriberCount;

    /**
     * The number of people following the library.
     * @return Returns the number of followers of the library.
     */
    public Integer getSubscriberCount() {
        return subscriberCount;
    }

    @SerializedName("like-count")
    private Integer likeCount;

    /**
     * The number of "upvotes" for the library.
     * @return Returns the number of likes the library has recieved.
     */
    public Integer getLikeCount() {
        return likeCount;
    }

    /**
     * Kept as the raw string from the server and never parsed here.
     */
    @SerializedName("last-update")
    private String lastUpdate;

    /**
     * The date/time of the last update applied to the library on the server.
     * @return Returns the string representation of the last update applied to the server.
     */
    public String getLastUpdate() {
        return lastUpdate;
    }

    @SerializedName("background-image")
    private String backgroundImage;

    /**
     * A URL that points to the basic background image for the library.
     * @return Returns a URL that points to the background image.
     */
    public String getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Stored and returned as given, with no comparison done in this class.
     */
    @SerializedName("background-image-checksum")
    private String backgroundImageChecksum;

    /**
     * A checksum for the background image.
     * @return Returns an opaque string that represents the additional download data for the background
     * image.
     */
    public String getBackgroundImageChecksum() {
        return backgroundImageChecksum;
    }

    @SerializedName("notifications")
    private Notifications notifications;

    /**
     * Returns an object that indicates if push notifications are supported for the library.
     * @return Returns an object that indicates push notification support.
     */
    public Notifications getNotifications() {
        return notifications;
    }

    @SerializedName("details")
    private String details;

    /**
     * Returns a URL that points to the details document for the library itself.
     * @return Returns a string that points to the details file.
     */
    public String getDetails() {
        return details;
    }

    /**
     * Returns a string that describes the list, for diagnostic purposes.
     * @return Returns a string that describes the state of the library list
     * object.
     */
    @Override
    public String toString() {
        // The id is not included, so two items can print identically.
        return "TPLibraryListItem{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", subscriberCount=" + subscriberCount +
                ", likeCount=" + likeCount +
                ", lastUpdate='" + lastUpdate + '\'' +
                ", backgroundImage='" + backgroundImage + '\'' +
                ", backgroundImageChecksum='" + backgroundImageChecksum + '\'' +
                ", notifications=" + notifications +
                ", details='" + details + '\'' +
                '}';
    }
}
