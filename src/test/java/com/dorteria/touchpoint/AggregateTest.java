/*
 * Opens a working digest and a broken one from the Library category, checking the card count of
 * the first and the error of the second.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AggregateTest {
  @Test
  public void showsTheDigestsCardsAndTheErrorForABrokenOne() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("tap:Library");
    host.step("tap:News digest");
    // Counts the More buttons by splitting on their marker. Text with two markers splits into
    // three parts, so parts minus one gives 2.
    assertEquals(host.screenText(), 2, host.screenText().split("#aggregate_btn_more] More").length - 1);
    host.step("back");
    host.step("tap:Old digest");
    assertTrue(host.screenText(), host.screenText().contains("The content could not be read."));
  }
}
