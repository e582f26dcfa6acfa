/*
 * Answers the kill-switch check with abort. It checks that Retry brings the same message back and
 * that Close ends the app.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** KillSwitchTest's abort answer, in a class of its own: each class runs the app in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KillSwitchAbortTest {
  @Test
  public void abortAnswersCloseEndsTheApp() throws Exception {
    // The answer must be set before the host is created, because the app asks for it on start.
    System.setProperty("stub.killswitch", "{\"action\": \"abort\", \"title\": \"Stopped\", \"message\": "
        + "\"This version no longer works.\", \"buttons\": [{\"label\": \"Retry\", \"type\": \"reload\"}, "
        + "{\"label\": \"Close\", \"type\": \"cancel\"}]}");
    AppHost host = new AppHost();
    host.start();
    // Retry is the reload button, so asking again gets the same abort answer.
    host.step("tap:Retry");
    assertTrue(host.screenText(), host.screenText().contains("Stopped\nThis version no longer works."));
    host.step("tap:Close");
    assertEquals("[app ended]\n", host.screenText());
  }
}
