/*
 * greenDAO data-access object for the FMSTelemetryComponent table, which holds one TEXT column,
 * name, as its primary key. Because the name is the key, each component name is stored once and a
 * repeated insert fails. The consumer relies on that failure to skip names it has already seen.
 * The cursor and statement methods map that single column to and from FMSTelemetryComponent.
 */
package com.zalnolin.fmslib.analytics.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.analytics.DBTelemetrySession;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryComponent;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table FMSTelemetryComponent.
 */

public class FMSTelemetryComponentFactory extends AbstractDao<FMSTelemetryComponent, String> {

    public static final String TABLENAME = "FMSTelemetryComponent";

    /**
     * Properties of entity FMSTelemetryComponent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Index 0, primary-key flag true, maps to column "name".
         */
        public final static Property name = new Property(0, String.class, "name", true, "name");
    }


    public FMSTelemetryComponentFactory(DaoConfig config) {
        super(config);
    }

    public FMSTelemetryComponentFactory(DaoConfig config, DBTelemetrySession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, repeated creation on an existing database does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + //
                "'name' TEXT PRIMARY KEY);"); // 0: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FMSTelemetryComponent entity) {
        stmt.clearBindings();
 
        // bindString rejects null, so inserting a component without a name throws.
        stmt.bindString(1, entity.getName());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the key is column offset
        // + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    
 
    /** @inheritdoc */
    @Override
    public FMSTelemetryComponent readEntity(Cursor cursor, int offset) {
        FMSTelemetryComponent entity = new FMSTelemetryComponent( //
            cursor.getString(offset + 0) // name
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FMSTelemetryComponent entity, int offset) {
        entity.setName(cursor.getString(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(FMSTelemetryComponent entity, long rowId) {
        // The key is the name itself, so the SQLite rowId is not used.
        return entity.getName();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(FMSTelemetryComponent entity) {
        if(entity != null) {
            return entity.getName();
        } else {
            return null;
        }
    }
     
    /**
     * Returns the first matching row or null. Since name is the primary key, at most one row can
     * match.
     */
    public FMSTelemetryComponent loadComponentByName(String name) {
        List<FMSTelemetryComponent> list = queryBuilder().where(Properties.name.eq(name)).list();
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Updates are allowed because the entity has a real key, the name.
        return true;
    }
    
}
