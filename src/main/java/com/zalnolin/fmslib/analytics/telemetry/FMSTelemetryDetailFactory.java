/*
 * greenDAO data-access object for FMSTelemetryDetail, the key/value rows attached to a telemetry
 * entry. Rows link to entries through the entryIdentifier column, which holds the entry's UUID,
 * and use an INTEGER _id as their own key. The consumer inserts a batch per event in one
 * transaction. The entry factory uses loadDetailsByIndetefy and delete(List) to attach details
 * before upload and remove them afterwards.
 */
package com.zalnolin.fmslib.analytics.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.analytics.DBTelemetrySession;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryDetail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table FMSTelemetryDetail.
 */

public class FMSTelemetryDetailFactory extends AbstractDao<FMSTelemetryDetail, Long> {

    public static final String TABLENAME = "FMSTelemetryDetail";

    /**
     * Properties of entity FMSTelemetryDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Index 0 and primary key, read as Long. It is null until SQLite assigns a row id on
         * insert.
         */
        public final static Property _id = new Property(0, Long.class, "id", true, "_id");
        public final static Property entryIdentifier = new Property(1, String.class, "entryIdentifier", false, "entryIdentifier");
        public final static Property key = new Property(2, String.class, "key", false, "key");
        public final static Property value = new Property(3, String.class, "value", false, "value");
    }


    public FMSTelemetryDetailFactory(DaoConfig config) {
        super(config);
    }

    public FMSTelemetryDetailFactory(DaoConfig config, DBTelemetrySession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes SQLite assign a row id when _id is NULL. key and value are NOT
        // NULL, and entryIdentifier is nullable in the schema.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'entryIdentifier' TEXT ," + // 1: entryIdentifier
                "'key' TEXT NOT NULL, " + // 2: key
                "'value' TEXT NOT NULL );"); // 3: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FMSTelemetryDetail entity) {
        stmt.clearBindings();
 
        // _id is bound only when set; otherwise parameter 1 stays NULL after clearBindings, and
        // SQLite generates the id.
        Long id = entity.get_id();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // bindString rejects null, so entryIdentifier, key and value must all be non-null even
        // though the schema allows a null entryIdentifier.
        stmt.bindString(2, entity.getEntryIdentifier());
        stmt.bindString(3, entity.getKey());
        stmt.bindString(4, entity.getValue());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id reads as a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    /** @inheritdoc */
    @Override
    public FMSTelemetryDetail readEntity(Cursor cursor, int offset) {
        FMSTelemetryDetail entity = new FMSTelemetryDetail( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // entryIdentifier
            cursor.getString(offset + 2), // key
            cursor.getString(offset + 3) // value
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FMSTelemetryDetail entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEntryIdentifier(cursor.getString(offset + 1));
        entity.setKey(cursor.getString(offset + 2));
        entity.setValue(cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(FMSTelemetryDetail entity, long rowId) {
        // Writes the generated row id back into the entity so that a later delete(e) can find the
        // row by key.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FMSTelemetryDetail entity) {
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }
     
    /**
     * Deletes each detail by its _id one at a time, with no surrounding transaction. An empty list
     * does nothing.
     */
    public void delete(List<FMSTelemetryDetail> detailsList) {
        for (FMSTelemetryDetail e:detailsList) {
            delete(e);
        }
    }

    /**
     * Returns every detail row whose entryIdentifier equals the given identifier, or an empty list
     * when none match.
     */
    public List<FMSTelemetryDetail> loadDetailsByIndetefy(String identifier) {
        return queryBuilder().where(Properties.entryIdentifier.eq(identifier)).list();
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Updates are allowed because rows have an _id key.
        return true;
    }
    
}
