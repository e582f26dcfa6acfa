/*
 * Opens an activation link while signed in. It checks that the refusal shown is the description
 * the server gives for the code.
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
public class ActivationCodeTest {
  @Test
  public void codeFromALinkIsRefusedWithTheServersDescription() throws Exception {
    AppHost host = AppSteps.signIn();
    // The code travels as a query parameter of the link.
    host.step("open:https://m.library-host.example/dorteria-touchpoint/activatecode?code=ABC123");
    assertTrue(host.screenText(), host.screenText().contains("This access code is not valid."));
  }
}
