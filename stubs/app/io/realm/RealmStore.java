// Part of the stand-in for Realm (io.realm), because the real Realm needs its native library,
// which cannot load here. This is the data itself: one in-memory store per configuration path,
// shared by every Realm opened on it in this process, holding the objects of each class, a write
// lock, a change count and the registered change listeners. Fields are read by reflection.
package io.realm;

import android.os.Handler;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    final ReentrantLock writeLock = new ReentrantLock();
    final List<Registration> listeners = new CopyOnWriteArrayList<>();
    /** Raised on every insert and commit, so results know to run their query again. */
    volatile long version;
    private long schemaVersion;

    static final class Registration {
        final Realm owner;
        final RealmResults<?> results;
        final RealmChangeListener<RealmResults<?>> listener;
        final Handler handler;

        Registration(Realm owner, RealmResults<?> results, RealmChangeListener<RealmResults<?>> listener, Handler handler) {
            this.owner = owner;
            this.results = results;
            this.listener = listener;
            this.handler = handler;
        }
    }

    static RealmStore open(RealmConfiguration config) {
        RealmStore store;
        boolean migrate;
        long oldVersion;
        synchronized (STORES) {
            store = STORES.get(config.path);
            if (store == null) {
                store = new RealmStore();
                store.schemaVersion = config.schemaVersion;
                STORES.put(config.path, store);
            }
            oldVersion = store.schemaVersion;
            if (oldVersion > config.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + config.schemaVersion + " is less than last set version " + oldVersion);
            }
            // Only the version number decides here, where Realm also demands a migration when the
            // model classes' fields changed without a version raise.
            migrate = oldVersion < config.schemaVersion;
            if (migrate && config.migration == null) {
                // Realm throws RealmMigrationNeededException in this case, so code catching that
                // type does not see this IllegalStateException.
                throw new IllegalStateException("Migration is required due to schema version change, but no migration was given");
            }
            store.schemaVersion = config.schemaVersion;
        }
        if (migrate) {
            // The migration runs outside any write lock, and its DynamicRealm can only list class
            // names, where Realm runs the migration inside a write transaction that can change the
            // data.
            config.migration.migrate(new DynamicRealm(store), oldVersion, config.schemaVersion);
        }
        return store;
    }

    synchronized List<RealmObject> table(Class<?> cls) {
        List<RealmObject> table = tables.get(cls);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(cls, table);
        }
        return table;
    }

    synchronized List<RealmObject> rows(Class<?> cls) {
        return new ArrayList<>(table(cls));
    }

    synchronized void insert(RealmObject row) {
        // Other Realms on this store see the new row at once, before commit, while Realm's other
        // instances see only committed versions.
        table(row.getClass()).add(row);
        version++;
    }

    /** Copies of every stored object, for putting back when a transaction is cancelled. */
    synchronized Map<RealmObject, RealmObject> snapshot() {
        Map<RealmObject, RealmObject> copies = new IdentityHashMap<>();
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject row : table) {
                copies.put(row, copy(row));
            }
        }
        return copies;
    }

    synchronized void restore(Map<RealmObject, RealmObject> snapshot) {
        for (List<RealmObject> table : tables.values()) {
            table.removeIf(row -> !snapshot.containsKey(row));
        }
        for (Map.Entry<RealmObject, RealmObject> entry : snapshot.entrySet()) {
            copyFields(entry.getValue(), entry.getKey());
        }
        version++;
    }

    void committed() {
        version++;
        for (Registration registration : listeners) {
            registration.handler.post(() -> {
                if (listeners.contains(registration)) {
                    registration.listener.onChange(registration.results);
                }
            });
        }
    }

    // Reflection on the model classes' own fields.

    static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> cls, String name) {
        for (Field field : fields(cls)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + cls.getSimpleName() + "'.");
    }

    static Field primaryKey(Class<?> cls) {
        for (Field field : fields(cls)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void copyFields(Object from, Object to) {
        try {
            for (Field field : fields(from.getClass())) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        try {
            java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A RealmObject needs a constructor without arguments: " + object.getClass().getName(), e);
        }
    }
}
