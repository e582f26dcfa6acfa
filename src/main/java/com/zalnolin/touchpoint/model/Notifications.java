package com.zalnolin.touchpoint.model;

/**
 * The "notifications" object of a library list entry (push notification support). No member of it
 * is read yet.
 */
public class Notifications {
}
