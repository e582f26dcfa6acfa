// Stand-in for io.realm.Realm, because the real Realm needs its native library (librealm-jni.so),
// which cannot load here. It keeps objects in memory (RealmStore), one store per configuration
// path, for the life of the process: queries, insert-or-update by primary key, copies out,
// transactions (one writer at a time, rolled back when the work throws) and change listeners on
// results, called on the listener's looper after each commit. Differences: objects read from a
// Realm are the stored objects themselves, so writing them outside a transaction is not refused;
// executeTransactionAsync runs the work later on the calling thread's looper, not on a worker.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {
    static volatile Context applicationContext;

    private final RealmConfiguration configuration;
    final RealmStore store;
    private volatile boolean closed;
    private boolean inTransaction;
    private Map<RealmObject, RealmObject> transactionSnapshot;

    public interface Transaction {
        void execute(Realm realm);

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        // Every call makes a new instance, while Realm gives back the thread's cached instance and
        // counts references, closing it only after each getInstance has had its close.
        return new Realm(configuration, RealmStore.open(configuration));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        checkOpen();
        configuration.checkSchema(cls);
        return new RealmQuery<>(this, cls);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            // Each copy is shallow: linked objects and lists stay shared with the stored row,
            // where Realm copies the whole graph.
            copies.add(RealmStore.copy(object));
        }
        return copies;
    }

    /** Stores a copy of the object, or, when one with the same primary key is stored, updates that one. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        // A null object fails here with NullPointerException, where Realm throws
        // IllegalArgumentException.
        Class<?> cls = object.getClass();
        configuration.checkSchema(cls);
        Field key = RealmStore.primaryKey(cls);
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + cls);
        }
        Object keyValue = RealmStore.get(object, key);
        for (RealmObject row : store.rows(cls)) {
            if (Objects.equals(RealmStore.get(row, key), keyValue)) {
                RealmStore.copyFields(object, row);
                @SuppressWarnings("unchecked") E stored = (E) row;
                return stored;
            }
        }
        E stored = RealmStore.copy(object);
        store.insert(stored);
        return stored;
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /**
     * Runs the transaction on a Realm of its own once the calling thread's looper gets to it; an
     * error goes to onError.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        // The method returns nothing, where Realm returns a RealmAsyncTask that can cancel the
        // work.
        checkOpen();
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper. Async transactions need a Handler to send results.");
        }
        new Handler(looper).post(() -> {
            try (Realm realm = Realm.getInstance(configuration)) {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                if (onError != null) {
                    onError.onError(e);
                }
            }
        });
    }

    /**
     * These are package-private here, while Realm's beginTransaction, commitTransaction and
     * cancelTransaction are public.
     */
    void beginTransaction() {
        checkOpen();
        store.writeLock.lock();
        inTransaction = true;
        transactionSnapshot = store.snapshot();
    }

    void commitTransaction() {
        inTransaction = false;
        transactionSnapshot = null;
        store.writeLock.unlock();
        store.committed();
    }

    void cancelTransaction() {
        store.restore(transactionSnapshot);
        inTransaction = false;
        transactionSnapshot = null;
        store.writeLock.unlock();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        store.listeners.removeIf(registration -> registration.owner == this);
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
