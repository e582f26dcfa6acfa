/*
 * Bookmarks a document from its toolbar and checks that it is listed. It then removes the bookmark
 * from the same toolbar and checks the list is empty again.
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
public class BookmarksTest {
  /**
   * Hint text taken to mean that the bookmark list is empty.
   */
  private static final String NONE = "Bookmark frequently used content";

  @Test
  public void addsABookmarkFromTheDocumentListsItAndRemovesIt() throws Exception {
    AppHost host = AppSteps.signIn();
    // Each tap on a bookmark tool is followed by OK to dismiss its confirmation before going back
    // to the library.
    for (String step : new String[] {"tap:Getting started", "tap:About the library", "tap:@fms_bookmark_add", "tap:OK",
        "back", "tap:Bookmarks"}) {
      host.step(step);
    }
    String listed = host.screenText();
    assertTrue(listed, listed.contains("About the library") && !listed.contains(NONE));
    for (String step : new String[] {"tap:About the library", "tap:@fms_bookmark_remove", "tap:OK", "back", "tap:Bookmarks"}) {
      host.step(step);
    }
    assertTrue(host.screenText(), host.screenText().contains(NONE));
  }
}
