/*
 * Signs in and delivers a push through the host, with the title and body split at the bar. It then
 * expects both to appear on consecutive lines of the alert.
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
public class PushTest {
  @Test
  public void showsAPushAsAnAlert() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("push:Library news|A new checklist is ready");
    assertTrue(host.screenText(), host.screenText().contains("Library news\nA new checklist is ready\n"));
  }
}
