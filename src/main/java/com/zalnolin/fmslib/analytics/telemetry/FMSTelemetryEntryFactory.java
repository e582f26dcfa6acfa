/*
 * greenDAO data-access object for FMSTelemetryEntry, one row per recorded event, keyed by a UUID
 * string. Alongside the row mapping, it adds two methods for the upload cycle. loadAllWithDetails
 * attaches each entry's detail rows through the session's detail factory, and delete(List) removes
 * the entries together with those attached details. Both use the DBTelemetrySession that created
 * this DAO.
 */
package com.zalnolin.fmslib.analytics.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.analytics.DBTelemetrySession;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryEntry;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table FMSTelemetryEntry.
 */

public class FMSTelemetryEntryFactory extends AbstractDao<FMSTelemetryEntry, String> {

    public static final String TABLENAME = "FMSTelemetryEntry";
    /**
     * Tag string for log calls; nothing in this class uses it.
     */
    public static final String TAG = "FMSTelemetryEntryFactory";

    public static class Properties {
        /**
         * Index 0 and primary key, holding the UUID string that detail rows use as their
         * entryIdentifier.
         */
        public final static Property identifier = new Property(0, String.class, "identifier", true, "identifier");
        public final static Property date = new Property(1, String.class, "date", false, "date");
        public final static Property item = new Property(2, String.class, "item", false, "item");
        public final static Property component = new Property(3, String.class, "component", false, "component");
    }

    public FMSTelemetryEntryFactory(DaoConfig config) {
        super(config);
    }

    public FMSTelemetryEntryFactory(DaoConfig config, DBTelemetrySession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // date and item are NOT NULL; component is nullable in the schema.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + //
                "'identifier' TEXT PRIMARY KEY ," + // 0: identifier
                "'date' TEXT NOT NULL, " + // 1: date
                "'item' TEXT NOT NULL, " + // 2: item
                "'component' TEXT);"); // 3: component
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FMSTelemetryEntry entity) {
        stmt.clearBindings();
 
        stmt.bindString(1, entity.getIdentifier());
        stmt.bindString(2, entity.getDate());
        stmt.bindString(3, entity.getItem());

        // bindString rejects null, so component must be non-null here. The consumer stores "" for
        // events without a component.
        stmt.bindString(4, entity.getComponent());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    
 
    /** @inheritdoc */
    @Override
    public FMSTelemetryEntry readEntity(Cursor cursor, int offset) {
        FMSTelemetryEntry entity = new FMSTelemetryEntry( //
            cursor.getString(offset + 0), // identifier
            cursor.getString(offset + 1), // date
            cursor.getString(offset + 2), // item
            cursor.getString(offset + 3) // component
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FMSTelemetryEntry entity, int offset) {
        entity.setIdentifier(cursor.getString(offset + 0));
        entity.setDate(cursor.getString(offset + 1));
        entity.setItem(cursor.getString(offset + 2));
        entity.setComponent(cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(FMSTelemetryEntry entity, long rowId) {
        // The key is the identifier string chosen before insert, so the SQLite rowId is ignored
        // and nothing is written back.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(FMSTelemetryEntry entity) {
        if(entity != null) {
            return entity.getIdentifier();
        } else {
            return null;
        }
    }
    /**
     * Deletes each entry by identifier, then the detail rows its getDetails returns, as set by
     * loadAllWithDetails. Each delete is a separate statement rather than one transaction.
     */
    public void delete(List<FMSTelemetryEntry> listForUpload) {
        for (FMSTelemetryEntry e:listForUpload) {
            delete(e);
            List<FMSTelemetryDetail> list = e.getDetails();
            if (list != null) {
                ((DBTelemetrySession)getSession()).getFmsDetailsFactory().delete(list);
            }

        }

    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Updates are allowed because entries have a string key.
        return true;
    }

    /**
     * Uses one query for all entries plus one detail query per entry; for example, 11 entries cost
     * 12 queries. Each entry carries its details for JSON building and later deletion.
     */
    public List<FMSTelemetryEntry> loadAllWithDetails() {
        List<FMSTelemetryEntry> list = loadAll();
        for (FMSTelemetryEntry entry:list) {
            List<FMSTelemetryDetail> details = ((DBTelemetrySession)getSession()).getFmsDetailsFactory().loadDetailsByIndetefy(entry.getIdentifier());
            entry.setDetails(details);
        }
        return list;
    }
}
