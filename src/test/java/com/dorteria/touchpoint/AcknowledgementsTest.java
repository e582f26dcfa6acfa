/*
 * Opens two drawer items in turn and checks that going back from each leaves the library showing,
 * with no web page over it.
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
public class AcknowledgementsTest {
  @Test
  public void acknowledgementsListAndAboutPageOpenFromTheDrawerAndBackReturns() throws Exception {
    AppHost host = AppSteps.signIn();
    String list = fromDrawer(host, "Acknowledgements");
    // Two library names must appear as buttons in the acknowledgements list.
    assertTrue(list, list.contains("[button] OkHttp") && list.contains("[button] RxJava"));
    host.step("back");
    String about = fromDrawer(host, "About this app");
    // The about page is matched on a path line followed by the About heading.
    assertTrue(about, about.contains("/library-details\nAbout\n"));
    host.step("back");
    String library = host.screenText();
    // The library's own text must be back, and no web page may remain on top of it.
    assertTrue(library, library.contains("Getting started") && !library.contains("[web page"));
  }

  /**
   * Opens the drawer, taps the named item and returns the screen text that results.
   */
  private static String fromDrawer(AppHost host, String item) throws Exception {
    host.step("tap:@fms_hamburger");
    host.show();   // the drawer slides open only as the screen is drawn
    host.step("tap:" + item);
    return host.screenText();
  }
}
