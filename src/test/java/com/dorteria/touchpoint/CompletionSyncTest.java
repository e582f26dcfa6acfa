/*
 * Marks a document complete in the per-user completions store, outside the app, then relaunches.
 * It checks that the dependent document now opens its web page instead of showing as locked.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompletionSyncTest {
  @Test
  public void completionChangedOnTheServerShowsAfterRelaunchAndUnlocksItsDependent() throws Exception {
    AppHost host = AppSteps.signIn();
    // Another device completes the guide that "Next steps" depends on.
    Path file = Paths.get(System.getProperty("stub.store"), "completions", "u-alice.json");
    Files.createDirectories(file.getParent());
    // The entry is stamped with the current instant, in the ISO-8601 form that Instant.toString
    // gives.
    Files.write(file, ("{\"doc-guide\": {\"complete\": true, \"changed\": \"" + Instant.now() + "\"}}")
        .getBytes(StandardCharsets.UTF_8));
    // The relaunch starts the app anew against the file just written.
    host.step("relaunch");
    host.step("tap:Library");
    host.step("tap:Next steps");
    assertFalse(host.screenText(), host.screenText().contains("Not available yet"));
    assertTrue(host.screenText(), host.screenText().contains("[web page"));
  }
}
