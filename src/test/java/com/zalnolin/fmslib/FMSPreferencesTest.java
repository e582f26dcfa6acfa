/*
 * Writes a string, a boolean and a long to the default preferences file and a string to a second
 * file. It checks reads, existence, removal, clearing and regex key matching, and that clearing
 * one file leaves the other untouched.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FMSTestApplication.class)
public class FMSPreferencesTest {
  private static final String FILE = FMSPreferences.DEFAULT_PREFERENCES_NAME;

  @Test
  public void valuesAreKeptPerFileAndKeysMatchWholePatterns() {
    assertEquals("", FMSPreferences.preferenceString(FILE, "user"));
    assertFalse(FMSPreferences.preferenceExists(FILE, "user"));

    FMSPreferences.setPreferenceString(FILE, "user", "ann");
    FMSPreferences.setPreferenceBoolean(FILE, "doc.1.read", true);
    FMSPreferences.setPreferenceLong(FILE, "doc.2.read", 7L);
    FMSPreferences.setPreferenceString("other", "doc.3.read", "x");
    assertEquals("ann", FMSPreferences.preferenceString(FILE, "user"));
    assertTrue(FMSPreferences.preferenceBoolean(FILE, "doc.1.read"));
    assertEquals(7L, FMSPreferences.preferenceLong(FILE, "doc.2.read"));
    // keysMatching needs the whole key to match. The pattern picks both doc keys of this file
    // whatever their value types, leaves out user, and never sees the other file's doc.3.read.
    assertEquals(new TreeSet<>(Arrays.asList("doc.1.read", "doc.2.read")), FMSPreferences.keysMatching(FILE, "doc\\..*"));

    FMSPreferences.removePreference(FILE, "user");
    assertFalse(FMSPreferences.preferenceExists(FILE, "user"));
    FMSPreferences.clearPreferences(FILE);
    // .* matches any key, so an empty result shows that clearPreferences removed everything in
    // this file.
    assertTrue(FMSPreferences.keysMatching(FILE, ".*").isEmpty());
    assertTrue(FMSPreferences.preferenceExists("other", "doc.3.read"));
  }
}
