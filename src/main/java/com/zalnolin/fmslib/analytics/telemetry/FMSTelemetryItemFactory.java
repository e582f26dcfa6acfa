/*
 * greenDAO data-access object for FMSTelemetryItem, a table that records event names in one TEXT
 * column with no primary key. Because there is no key, the key type is Void, the key methods
 * return null and updates are turned off. Rows are found only by the name query in loadItemByName.
 * The consumer uses that query to insert each name only when it is not yet present.
 */
package com.zalnolin.fmslib.analytics.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.analytics.DBTelemetrySession;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table FMSTelemetryItem.
 */

public class FMSTelemetryItemFactory extends AbstractDao<FMSTelemetryItem, Void> {

    public static final String TABLENAME = "FMSTelemetryItem";

    /**
     * Properties of entity FMSTelemetryItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Java property is "name1" but the column is "name"; the false flag marks it as not a
         * primary key.
         */
        public final static Property name = new Property(0, String.class, "name1", false, "name");
    }


    public FMSTelemetryItemFactory(DaoConfig config) {
        super(config);
    }

    public FMSTelemetryItemFactory(DaoConfig config, DBTelemetrySession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No primary key or UNIQUE constraint, so the schema itself allows the same name more than
        // once.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + //
                "'name' TEXT );"); // 0: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FMSTelemetryItem entity) {
        stmt.clearBindings();
 
        // bindString rejects null, so an item without a name cannot be inserted.
        stmt.bindString(1, entity.getName());
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column, so no key is ever read.
        return null;
    }    
 
    /** @inheritdoc */
    @Override
    public FMSTelemetryItem readEntity(Cursor cursor, int offset) {
        FMSTelemetryItem entity = new FMSTelemetryItem(cursor.getString(offset + 0) // name
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FMSTelemetryItem entity, int offset) {
        entity.setName(cursor.getString(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(FMSTelemetryItem entity, long rowId) {
        // No key exists, so the inserted rowId is not kept.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(FMSTelemetryItem entity) {
        // Returns null for every entity because the table has no key.
        return null;
    }
     
    /**
     * Returns the first row with this name, or null when none matches. Because the schema allows
     * duplicates, it may be one of several.
     */
    public FMSTelemetryItem loadItemByName(String name) {
        List<FMSTelemetryItem> list = queryBuilder().where(Properties.name.eq(name)).list();
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Updates are turned off because an update needs a key to identify the row.
        return false;
    }
    
}
