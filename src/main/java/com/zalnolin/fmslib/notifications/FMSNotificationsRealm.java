/*
 * Builds the Realm configuration for the notification store: a file named after the app id (for
 * example "abc_notifications.realm" for id "abc"), at schema version 1, with its own module and
 * migration.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;

import com.zalnolin.fmslib.FMSApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class FMSNotificationsRealm {

    public static RealmConfiguration getRealmConfig(Context context) {
        String realmName = FMSApplication.getInstance().getAppId() + "_notifications.realm";
        Realm.init(context);
        return new RealmConfiguration.Builder()
                .name(realmName)
                .schemaVersion(1)
                .modules(new FMSNotificationsRealmModule())
                .migration(new FMSNotificationsRealmMigration())
                .build();
    }
}
