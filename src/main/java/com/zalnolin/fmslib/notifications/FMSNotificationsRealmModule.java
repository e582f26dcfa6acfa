package com.zalnolin.fmslib.notifications;

import io.realm.annotations.RealmModule;

/**
 * The Realm schema of the notifications file: the library's FMSNotificationMessage only.
 */
@RealmModule(library = true, classes = {FMSNotificationMessage.class})
public class FMSNotificationsRealmModule {
}
