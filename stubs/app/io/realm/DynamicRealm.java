// Stand-in for io.realm.DynamicRealm, because the real Realm needs its native library, which cannot
// load here. It is what a RealmMigration is given; getSchema() names the classes stored so far.
package io.realm;

import java.util.Set;
import java.util.TreeSet;

public class DynamicRealm {
    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    /**
     * Returns class names, where Realm's getSchema returns a RealmSchema.
     */
    public Set<String> getSchema() {
        Set<String> names = new TreeSet<>();
        synchronized (store) {
            for (Class<?> cls : store.tables.keySet()) {
                names.add(cls.getSimpleName());
            }
        }
        return names;
    }
}
