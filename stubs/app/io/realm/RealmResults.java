// Stand-in for io.realm.RealmResults, because the real Realm needs its native library, which cannot
// load here. A live result: it runs its query again whenever the store has changed since it last
// looked, and keeps the same rows in between (so iterating while changing the rows is safe).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> cls;
    private final Predicate<Object> filter;
    private final Comparator<Object> order;
    private List<E> rows;
    private long rowsVersion = -1;

    RealmResults(Realm realm, Class<E> cls, Predicate<Object> filter, Comparator<Object> order) {
        this.realm = realm;
        this.cls = cls;
        this.filter = filter;
        this.order = order;
    }

    /**
     * Rows can be read from any thread, where Realm's results throw IllegalStateException when
     * used off the thread that made them.
     */
    @SuppressWarnings("unchecked")
    private synchronized List<E> rows() {
        realm.checkOpen();
        long version = realm.store.version;
        if (rows == null || rowsVersion != version) {
            List<E> found = new ArrayList<>();
            for (RealmObject row : realm.store.rows(cls)) {
                if (filter.test(row)) {
                    found.add((E) row);
                }
            }
            if (order != null) {
                found.sort(order);
            }
            rows = found;
            rowsVersion = version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Null values come first in ascending order. A later sort takes the lead over an earlier one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Field field = RealmStore.field(cls, fieldName);
        Comparator<Object> byField = (a, b) -> {
            Comparable va = (Comparable) RealmStore.get(a, field);
            Comparable vb = (Comparable) RealmStore.get(b, field);
            int result = va == null ? (vb == null ? 0 : -1) : (vb == null ? 1 : va.compareTo(vb));
            return sortOrder == Sort.DESCENDING ? -result : result;
        };
        return new RealmResults<>(realm, cls, filter, order == null ? byField : byField.thenComparing(order));
    }

    public E first() {
        List<E> found = rows();
        if (found.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return found.get(0);
    }

    /** The listener is called on this thread's looper after every commit, until the Realm closes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        realm.checkOpen();
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        realm.store.listeners.add(new RealmStore.Registration(realm, this, (RealmChangeListener) listener, new Handler(looper)));
    }
}
