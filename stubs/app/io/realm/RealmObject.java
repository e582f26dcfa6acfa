// Stand-in for io.realm.RealmObject, because the real Realm needs its native library, which cannot
// load here. Model classes extend it; the in-memory store (RealmStore) keeps them as plain objects.
package io.realm;

/**
 * The class is empty, where Realm's RealmObject has isValid, deleteFromRealm and listener methods.
 */
public abstract class RealmObject {
}
