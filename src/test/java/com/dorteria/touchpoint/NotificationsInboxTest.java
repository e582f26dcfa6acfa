/*
 * Signs in with two unread notifications on the toolbar badge, opens the inbox and checks that
 * both messages are listed. Tapping the New media row then starts a VIEW intent for its link page,
 * and reading it clears the badge.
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
public class NotificationsInboxTest {
  @Test
  public void listsBothMessagesAndOpensALinkRowWhichClearsTheBadge() throws Exception {
    AppHost host = AppSteps.signIn();
    assertTrue(host.screenText(), host.screenText().contains("[button #menu_badge] 2"));
    host.step("tap:@ic_menu_notifications");
    String inbox = host.screenText();
    assertTrue(inbox, inbox.contains("New media: a short clip and a tone.") && inbox.contains("Welcome to the sample library."));
    host.step("tap:New media");
    String after = host.screenText();
    assertTrue(after, after.contains("[started] android.intent.action.VIEW http://localhost:8765/assets/dorteria-touchpoint/html/page.html"));
    // With nothing unread, the badge view is gone from the screen text entirely; it does not show
    // a count of zero.
    assertFalse(after, after.contains("#menu_badge"));
  }
}
