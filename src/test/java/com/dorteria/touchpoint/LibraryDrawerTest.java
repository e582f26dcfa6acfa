/*
 * Signs in through AppSteps, opens the library drawer from its hamburger icon, picks Log out and
 * confirms it in the dialog, and expects the sign-in screen. Each tap targets what the step before
 * it put on screen, so the steps only work in this order.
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
public class LibraryDrawerTest {
  @Test
  public void logsOutFromTheLibraryDrawerToSignIn() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("tap:@fms_hamburger");
    host.show();   // the drawer slides open only as the screen is drawn
    host.step("tap:Log out");
    host.step("tap:#button_1_horizontal");   // the dialog's Log out
    assertTrue(host.screenText(), host.screenText().contains("Sign in with a password"));
  }
}
