// Stand-in for io.realm.RealmConfiguration, because the real Realm needs its native library, which
// cannot load here. A configuration names one in-memory store: the files directory of the context
// given to Realm.init plus the name, so each app data directory has its own stores.
package io.realm;

import android.content.Context;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RealmConfiguration {
    final String path;
    final long schemaVersion;
    final RealmMigration migration;
    /** The classes the modules allow, or null when any class is allowed. */
    final Set<Class<?>> classes;

    private RealmConfiguration(Builder builder) {
        this.path = new File(builder.directory, builder.name).getAbsolutePath();
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
        this.classes = builder.classes;
    }

    void checkSchema(Class<?> cls) {
        if (classes != null && !classes.contains(cls)) {
            throw new IllegalArgumentException(cls.getSimpleName() + " is not part of the schema for this Realm");
        }
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private Set<Class<?>> classes;

        public Builder() {
            Context context = Realm.applicationContext;
            if (context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = context.getFilesDir();
        }

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * Any number of modules is taken, so none leaves an empty set that refuses every class,
         * where Realm's modules() requires a first module.
         */
        public Builder modules(Object... modules) {
            Set<Class<?>> allowed = new HashSet<>();
            for (Object module : modules) {
                RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(module.getClass().getCanonicalName() + " is not a RealmModule. Add @RealmModule to the class definition.");
                }
                if (annotation.allClasses()) {
                    classes = null;
                    return this;
                }
                allowed.addAll(Arrays.asList(annotation.classes()));
            }
            classes = allowed;
            return this;
        }

        /**
         * Null is accepted here, while Realm's builder throws IllegalArgumentException for a null
         * migration.
         */
        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
