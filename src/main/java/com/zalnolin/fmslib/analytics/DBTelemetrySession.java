/*
 * Builds one greenDAO session over the telemetry database. It copies each DAO config from the
 * master, gives the copy its own identity scope of the requested type, then builds a DAO for each
 * config and registers it under its entity class. Sessions therefore share the database and table
 * metadata but keep separate entity caches, which clear() empties.
 */
package com.zalnolin.fmslib.analytics;

import android.database.sqlite.SQLiteDatabase;

import com.zalnolin.fmslib.analytics.telemetry.FMSTelemetryComponentFactory;
import com.zalnolin.fmslib.analytics.telemetry.FMSTelemetryDetailFactory;
import com.zalnolin.fmslib.analytics.telemetry.FMSTelemetryEntryFactory;
import com.zalnolin.fmslib.analytics.telemetry.FMSTelemetryItemFactory;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryComponent;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryEntry;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DBTelemetrySession extends AbstractDaoSession {
    private final DaoConfig entryFactoryConfig;
    private final FMSTelemetryEntryFactory fmsEntryFactory;

    private final DaoConfig detailFactoryConfig;
    private final FMSTelemetryDetailFactory fmsDetailsFactory;

    private final DaoConfig itemFactoryConfig;
    private final FMSTelemetryItemFactory fmsItemFactory;

    private final DaoConfig componentFactoryConfig;
    private final FMSTelemetryComponentFactory fmsComponetFactory;

    public DBTelemetrySession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Create DaoConfigs
        this.entryFactoryConfig = daoConfigMap.get(FMSTelemetryEntryFactory.class).clone();
        // Cloning matters because initializing the scope on the master's shared config would make
        // all sessions share one cache. The map must hold all four DAO classes, as
        // DBTelemetryMaster registers them; otherwise get returns null and the clone call throws.
        this.entryFactoryConfig.initIdentityScope(type);
        this.detailFactoryConfig = daoConfigMap.get(FMSTelemetryDetailFactory.class).clone();
        this.detailFactoryConfig.initIdentityScope(type);
        this.itemFactoryConfig = daoConfigMap.get(FMSTelemetryItemFactory.class).clone();
        this.itemFactoryConfig.initIdentityScope(type);
        this.componentFactoryConfig = daoConfigMap.get(FMSTelemetryComponentFactory.class).clone();
        this.componentFactoryConfig.initIdentityScope(type);

        // Create Dao Objects
        fmsEntryFactory = new FMSTelemetryEntryFactory(entryFactoryConfig, this);
        fmsDetailsFactory = new FMSTelemetryDetailFactory(detailFactoryConfig, this);
        fmsItemFactory = new FMSTelemetryItemFactory(itemFactoryConfig, this);
        fmsComponetFactory = new FMSTelemetryComponentFactory(componentFactoryConfig, this);

        // Mapping each bean class to its DAO lets the inherited generic session calls, such as
        // insert or load, pick the DAO from the entity's class.
        registerDao(FMSTelemetryComponent.class, fmsComponetFactory);
        registerDao(FMSTelemetryItem.class, fmsItemFactory);
        registerDao(FMSTelemetryDetail.class, fmsDetailsFactory);
        registerDao(FMSTelemetryEntry.class, fmsEntryFactory);
    }

    public void clear() {
        // Only the in-memory identity caches are emptied and no rows are deleted, so later loads
        // read fresh objects from the database instead of returning cached instances.
        entryFactoryConfig.getIdentityScope().clear();
        detailFactoryConfig.getIdentityScope().clear();
        componentFactoryConfig.getIdentityScope().clear();
        itemFactoryConfig.getIdentityScope().clear();
    }

    /**
     * These getters return the DAOs built in the constructor, so repeated calls on one session
     * always give the same instance.
     */
    public FMSTelemetryEntryFactory getFmsEntryFactory() {
        return fmsEntryFactory;
    }

    public FMSTelemetryDetailFactory getFmsDetailsFactory() {
        return fmsDetailsFactory;
    }

    public FMSTelemetryItemFactory getFmsItemFactory() {
        return fmsItemFactory;
    }

    public FMSTelemetryComponentFactory getFmsComponetFactory() {
        return fmsComponetFactory;
    }
}
