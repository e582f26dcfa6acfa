/*
 * Opens the guide from its category and checks its toolbar, a page turn, and the continue step of
 * the Done sheet.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The guide PDF: its pages and toolbar; its Done sheet's "continue" opens the next document with its own toolbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinueTest {
  @Test
  public void theGuideTurnsPagesAndContinuesToTheNextDocumentWithItsOwnToolbar() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("tap:Getting started");
    host.step("tap:Getting started guide");
    String guide = host.screenText();
    // The guide's PDF toolbar is identified by three things: page numbers one to three in order,
    // the bookmark tool present and the like tool absent.
    assertTrue(guide, guide.contains("1\n2\n3\n") && guide.contains("@fms_bookmark_add") && !guide.contains("@tool_like"));
    host.step("tap:close this tip");
    host.step("swipe:left");
    // After one left swipe, the screen text starts with the title, then Done, then page 2.
    assertTrue(host.screenText(), host.screenText().startsWith("Getting started guide\nDone\n2\n"));
    host.step("tap:Done");
    host.step("tap:Complete and continue");
    String next = host.screenText();
    // The next document is an HTML page whose toolbar has the web refresh tool and no Search.
    assertTrue(next, next.contains("] http://localhost:8765/assets/dorteria-touchpoint/html/page.html\nAbout the library"));
    assertTrue(next, next.contains("@fpe_web_tool_refresh") && !next.contains("Search"));
  }
}
