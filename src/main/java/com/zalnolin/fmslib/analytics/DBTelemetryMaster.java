/*
 * Defines the greenDAO schema for the four telemetry tables: it registers their DAO classes,
 * creates sessions that share the master's database and DAO configs, and supplies SQLiteOpenHelper
 * subclasses that build the tables on first open. The static helpers create and drop tables by
 * delegating to each DAO's own createTable and dropTable.
 */
package com.zalnolin.fmslib.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.analytics.telemetry.FMSTelemetryComponentFactory;
import com.zalnolin.fmslib.analytics.telemetry.FMSTelemetryDetailFactory;
import com.zalnolin.fmslib.analytics.telemetry.FMSTelemetryEntryFactory;
import com.zalnolin.fmslib.analytics.telemetry.FMSTelemetryItemFactory;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DBTelemetryMaster extends AbstractDaoMaster {
    /**
     * This version goes both to the master and to SQLiteOpenHelper, so raising it makes Android
     * call onUpgrade on existing databases, which in DevOpenHelper wipes every table.
     */
    public static final int SCHEMA_VERSION = 1;

    public DBTelemetryMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
    }

    {
        // The instance initializer runs right after the super constructor, so daoConfigMap holds a
        // config for all four DAOs before any session is made; DBTelemetrySession looks up each
        // one and throws if one is missing.
        registerDaoClass(FMSTelemetryComponentFactory.class);
        registerDaoClass(FMSTelemetryDetailFactory.class);
        registerDaoClass(FMSTelemetryItemFactory.class);
        registerDaoClass(FMSTelemetryEntryFactory.class);
    }

    @Override
    public DBTelemetrySession newSession() {
        return new DBTelemetrySession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DBTelemetrySession newSession(IdentityScopeType type) {
        return new DBTelemetrySession(db, type, daoConfigMap);
    }

    /**
     * Drops all tables on upgrade and recreates them via {@link #createAllTables(SQLiteDatabase, boolean)}.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            FMSLog.i("greenDAO Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every stored telemetry row is lost here; dropping with ifExists true lets onCreate
            // then rebuild from an empty or partly built schema without errors.
            dropAllTables(db, true);
            onCreate(db);
        }

    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            FMSLog.i("greenDAO Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because SQLiteOpenHelper calls onCreate only for a database
            // that has no schema yet.
            createAllTables(db, false);
        }
    }

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        FMSTelemetryDetailFactory.createTable(db, ifNotExists);
        FMSTelemetryItemFactory.createTable(db, ifNotExists);
        FMSTelemetryComponentFactory.createTable(db, ifNotExists);
        FMSTelemetryEntryFactory.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        FMSTelemetryDetailFactory.dropTable(db, ifExists);
        FMSTelemetryItemFactory.dropTable(db, ifExists);
        FMSTelemetryComponentFactory.dropTable(db, ifExists);
        FMSTelemetryEntryFactory.dropTable(db, ifExists);
    }

}
