// Stand-in for io.realm.Sort, because the real Realm needs its native library, which cannot load
// here.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
