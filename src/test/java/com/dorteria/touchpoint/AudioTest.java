/*
 * Starts the Tone item from the Media category and checks that its playback control appears, then
 * goes away on back.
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
public class AudioTest {
  @Test
  public void playsTheToneAndItsControlsGoWithIt() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("tap:Media");
    host.step("tap:Tone");
    assertTrue(host.screenText(), host.screenText().contains("#pause] Pause"));   // playing
    host.step("back");
    // Pause is absent from the whole screen after back, which shows the control left together with
    // the player.
    assertFalse(host.screenText(), host.screenText().contains("Pause"));
  }
}
