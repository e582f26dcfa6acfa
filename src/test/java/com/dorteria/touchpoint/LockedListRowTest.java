/*
 * Signs in, opens the Library category and taps Next steps, a document locked behind another one.
 * The test then checks that the row says it is not available yet and names the document that has
 * to be completed first.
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
public class LockedListRowTest {
  @Test
  public void lockedDocumentInAListSectionShowsWhatItNeeds() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("tap:Library");
    host.step("tap:Next steps");
    assertTrue(host.screenText(),
        host.screenText().contains("Not available yet\nComplete this first:\nGetting started guide"));
  }
}
