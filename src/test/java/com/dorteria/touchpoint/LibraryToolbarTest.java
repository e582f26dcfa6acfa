/*
 * Signs in and answers the first-run store prompt by giving a location and choosing the nearest
 * store. It then checks that the toolbar shows the badge and every menu item. Email, Call and
 * Website must each start an intent that carries the chosen store's address, number or page.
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
public class LibraryToolbarTest {
  @Test
  public void showsAllItemsAndHandsEmailCallAndWebsiteOnForTheChosenStore() throws Exception {
    AppHost host = new AppHost();
    host.start();
    // As in StoreLocatorTest, location sets the position and allow answers the prompt that follows
    // it. Tapping the 1.4 mi row opens the nearest store, and set_as_my_pharmacy chooses it.
    for (String step : new String[] {"tap:Accept", "tap:Sign in with a password", "type:Email=alice@example.com",
        "type:Password=alice-pass", "tap:Log in", "tap:OK", "location:39.80,-89.64", "allow", "tap:1.4 mi",
        "tap:#set_as_my_pharmacy", "tap:OK"}) {
      host.step(step);   // the first-run store prompt's OK leads to choosing a store
    }
    String library = host.screenText();
    // The badge must read 2, and the menu items must appear in exactly this order, one per line.
    assertTrue(library, library.contains("[button #menu_badge] 2\n")
        && library.contains("Search\nBookmarks\nNotifications\nEmail\nCall\nWebsite\nMy store\nLocations\n"));
    host.step("tap:@ic_menu_email");
    // The host lists started intents as lines beginning with [started] in its screen text, so the
    // action, data and extras are matched there.
    assertTrue(host.screenText(), host.screenText().contains("[started] android.intent.action.SENDTO "
        + "mailto:springfield@example.com, null, {android.intent.extra.SUBJECT=A question about the library"));
    host.step("tap:@ic_menu_phone");
    assertTrue(host.screenText(), host.screenText().contains("[started] android.intent.action.DIAL tel:+1 217 555 0100"));
    host.step("tap:Website");
    assertTrue(host.screenText(), host.screenText().contains(
        "[started] android.intent.action.VIEW http://localhost:8765/assets/dorteria-touchpoint/html/page.html"));
  }
}
