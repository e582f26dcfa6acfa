/*
 * Cold-starts the app from a search link for the term guide, passing the link to AppSteps.signIn
 * so it is opened as part of launch. The results must list both guides. Tapping one opens its PDF
 * screen, which replaces the results, so the other guide's title is no longer on screen.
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
public class SearchTest {
  @Test
  public void searchLinkAtColdStartListsBothGuidesAndOneOpens() throws Exception {
    AppHost host = AppSteps.signIn("open:https://m.library-host.example/dorteria-touchpoint/search?term=guide");
    String results = host.screenText();
    assertTrue(results, results.contains("Getting started guide") && results.contains("Members guide"));
    host.step("tap:Members guide");
    String document = host.screenText();   // the PDF's screen in place of the results
    assertTrue(document, document.contains("Swipe to turn pages") && !document.contains("Getting started guide"));
  }
}
