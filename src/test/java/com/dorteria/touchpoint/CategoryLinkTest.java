/*
 * Opens a category link after sign-in and checks that the category's items show, with Tone
 * standing for the media category.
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
public class CategoryLinkTest {
  @Test
  public void categoryLinkOpensTheCategorysItems() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("open:https://m.library-host.example/dorteria-touchpoint/category/cat-media");
    assertTrue(host.screenText(), host.screenText().contains("Tone"));
  }
}
