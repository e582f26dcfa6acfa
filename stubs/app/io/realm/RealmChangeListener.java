// Stand-in for io.realm.RealmChangeListener, because the real Realm needs its native library,
// which cannot load here.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
