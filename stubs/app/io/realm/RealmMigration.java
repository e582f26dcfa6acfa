// Stand-in for io.realm.RealmMigration, because the real Realm needs its native library, which
// cannot load here. Called when a store is opened with a higher schema version than it has.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
