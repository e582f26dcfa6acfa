/*
 * Creates the telemetry tables in an in-memory SQLite database and uses one session's factories to
 * store items, components, entries and their details. It then reloads the entries with their
 * details and deletes them. Along the way it checks unknown-name lookups, duplicate component
 * names, the JSON shape of entries with and without extra data, and that deleting entries also
 * removes their details.
 */
package com.zalnolin.fmslib.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import com.zalnolin.fmslib.FMSTestApplication;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryComponent;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryEntry;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryItem;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FMSTestApplication.class)
public class FMSTelemetryDaoTest {
  @Test
  public void entriesAreStoredWithTheirDetailsAndDeletedTogether() throws Exception {
    // create(null) opens a database that lives only in memory, so each run starts empty and leaves
    // no file behind.
    SQLiteDatabase db = SQLiteDatabase.create(null);
    // The tables must exist before DBTelemetryMaster wraps the database and opens a session.
    DBTelemetryMaster.createAllTables(db, false);
    DBTelemetrySession session = new DBTelemetryMaster(db).newSession();

    session.getFmsItemFactory().insert(new FMSTelemetryItem("open"));
    assertNotNull(session.getFmsItemFactory().loadItemByName("open"));
    // An unknown item name loads as null rather than throwing.
    assertNull(session.getFmsItemFactory().loadItemByName("close"));
    session.getFmsComponetFactory().insert(new FMSTelemetryComponent("library"));
    try {
      // A second insert of the same component name must throw, and any RuntimeException counts.
      session.getFmsComponetFactory().insert(new FMSTelemetryComponent("library"));
      fail("a component name is stored once");
    } catch (RuntimeException expected) {
    }

    FMSTelemetryEntry entry = new FMSTelemetryEntry("e1", "2021-11-19T18:06:44Z", "open", "library");
    session.getFmsEntryFactory().insert(entry);
    // e2 gets no component name and no details, which is the case the JSON check below covers.
    session.getFmsEntryFactory().insert(new FMSTelemetryEntry("e2", "2021-11-19T18:07:00Z", "close", ""));
    // Both details name their entry by its id e1 and are inserted in one transaction.
    session.getFmsDetailsFactory().insertInTx(Arrays.asList(
        new FMSTelemetryDetail(null, "e1", "doc", "42"), new FMSTelemetryDetail(null, "e1", "page", "3")));
    session.clear();

    // The test relies on entries coming back in insertion order, e1 first, each with its details
    // attached.
    List<FMSTelemetryEntry> entries = session.getFmsEntryFactory().loadAllWithDetails();
    assertEquals(2, entries.size());
    JSONObject first = entries.get(0).dictionaryForJSON();
    assertEquals("library", first.getString("component"));
    assertEquals("42", first.getJSONObject("details").getString("doc"));
    assertEquals("3", first.getJSONObject("details").getString("page"));
    JSONObject second = entries.get(1).dictionaryForJSON();
    // Both keys are left out altogether; they are not present with empty values.
    assertEquals(false, second.has("component") || second.has("details"));

    // Deleting the entries also removes their detail rows, so both tables end up empty.
    session.getFmsEntryFactory().delete(entries);
    assertEquals(0, session.getFmsEntryFactory().loadAll().size());
    assertEquals(0, session.getFmsDetailsFactory().loadAll().size());
  }
}
