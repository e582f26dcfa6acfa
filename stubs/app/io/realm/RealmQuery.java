// Stand-in for io.realm.RealmQuery, because the real Realm needs its native library, which cannot
// load here. Conditions test the stored objects' fields by name; all must hold.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> cls;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> cls) {
        this.realm = realm;
        this.cls = cls;
    }

    public RealmQuery<E> isNull(String fieldName) {
        Field field = RealmStore.field(cls, fieldName);
        conditions.add(row -> RealmStore.get(row, field) == null);
        return this;
    }

    /**
     * Only String values are taken, where Realm's equalTo also takes numbers, booleans, dates and
     * a Case, and field paths through links.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = RealmStore.field(cls, fieldName);
        conditions.add(row -> Objects.equals(RealmStore.get(row, field), value));
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        List<Predicate<Object>> all = new ArrayList<>(conditions);
        return new RealmResults<>(realm, cls, row -> {
            for (Predicate<Object> condition : all) {
                if (!condition.test(row)) {
                    return false;
                }
            }
            return true;
        }, null);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
