/*
 * Signs in and opens the plain text document four times, then opens and leaves six toolbar items,
 * which pushes the stored events past the batch threshold. It then reads the first batch file
 * written to the telemetry directory under the stub.store path.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TelemetryTest {
  /** The app sends its stored events once there are more than ten: becoming active, four opens, six items. */
  @Test
  public void sendsABatchWithTheDocumentOpenedAndToolbarEvents() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("tap:Library");
    for (int i = 0; i < 4; i++) {
      host.step("tap:Release notes");   // a plain text file: counted as opened, shown by no screen of the app
    }
    for (String item : new String[] {"search", "bookmarks", "notifications", "email", "phone", "pref_location"}) {
      host.step("tap:@ic_menu_" + item);
      // back returns to the library so that the next toolbar icon can be tapped.
      host.step("back");
    }
    // listFiles returns null when the directory is missing, so an unsent batch fails here with an
    // exception rather than a failed assertion. Only the first file is read.
    File[] batches = new File(System.getProperty("stub.store"), "telemetry").listFiles();
    String batch = new String(Files.readAllBytes(batches[0].toPath()));
    assertTrue(batch, batch.contains("\"document was opened from icon\"") && batch.contains("\"doc-notes\""));
  }
}
