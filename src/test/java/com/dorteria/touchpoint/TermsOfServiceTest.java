/*
 * Leaves the terms with back instead of accepting them and relaunches, expecting the terms again.
 * After Accept, a further relaunch must skip them, so only acceptance is remembered across
 * launches.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TermsOfServiceTest {
  @Test
  public void termsLeftWithoutAcceptAreShownAgainAndNotOnceAccepted() throws Exception {
    AppHost host = new AppHost();
    host.start();
    host.step("back");
    host.step("relaunch");
    assertTrue(host.screenText(), host.screenText().contains("Terms of Service"));
    host.step("tap:Accept");
    host.step("relaunch");
    assertFalse(host.screenText(), host.screenText().contains("Terms of Service"));
  }
}
