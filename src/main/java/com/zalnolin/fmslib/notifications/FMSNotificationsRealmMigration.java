package com.zalnolin.fmslib.notifications;

import androidx.annotation.NonNull;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class FMSNotificationsRealmMigration implements RealmMigration {
    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
        // No steps are defined yet. A schema change would need its migration steps added here.
        realm.getSchema();
    }

    @Override
    public boolean equals(Object obj) {
        // Every instance counts as equal. This lets Realm treat two configurations built by
        // getRealmConfig as the same.
        return obj instanceof FMSNotificationsRealmMigration;
    }

    @Override
    public int hashCode() {
        // This could be a problem if more than one distinct FMSRealmMigration
        // used by the same application but may suffice for most uses...
        return 38;
    }
}
