/*
 * Checks the alert answer: its title and message show on start, and a reload asks again and shows
 * the new answer. The untyped button then lets the app go on to the terms.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KillSwitchTest {
  @Test
  public void alertAnswerShowsItsAlertAndReloadAsksTheServerAgain() throws Exception {
    answer("Update soon");
    AppHost host = new AppHost();
    host.start();
    assertTrue(host.screenText(), host.screenText().contains("Update soon\nThis version stops next month."));
    // The answer is changed before Try again, so a new title proves the check was repeated rather
    // than the old alert kept.
    answer("Update now");
    host.step("tap:Try again");
    assertTrue(host.screenText(), host.screenText().contains("Update now"));
    // Continue has no type, and after it the terms screen with its Accept button is the last thing
    // shown.
    host.step("tap:Continue");
    assertTrue(host.screenText(), host.screenText().endsWith("Terms of Service\n[button] Accept\n"));
  }

  /** The stand-in's kill switch answers alert with this title. */
  private static void answer(String title) {
    // The title is spliced raw into the JSON, so it must contain no quote or backslash.
    System.setProperty("stub.killswitch", "{\"action\": \"alert\", \"title\": \"" + title + "\", \"message\": "
        + "\"This version stops next month.\", \"buttons\": [{\"label\": \"Try again\", \"type\": \"reload\"}, "
        + "{\"label\": \"Continue\"}]}");
  }
}
