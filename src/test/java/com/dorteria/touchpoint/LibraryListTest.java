/*
 * Starts the app with the library list turned on, signs in step by step, then picks a second
 * library and accepts that library's own terms. The test then checks that the screen shows that
 * library's content in place of the default one.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryListTest {
  @Test
  public void anotherLibraryOpensFromTheListWithItsOwnContent() throws Exception {
    AppHost host = new AppHost();
    // library_list_support = true, as the activity reads it on its first start
    ReflectionHelpers.setField(host.start(), "showLibraryList", true);
    // Field notes asks for the app's terms under its own name before it shows.
    for (String step : new String[] {"tap:Accept", "tap:Sign in with a password", "type:Email=alice@example.com",
        "type:Password=alice-pass", "tap:Log in", "tap:Field notes", "tap:Accept"}) {
      host.step(step);
    }
    String library = host.screenText();
    // Getting started is shown by the default library (see StartTest), so its absence shows that
    // the content was replaced, not added to.
    assertTrue(library, library.contains("All notes") && !library.contains("Getting started"));
  }
}
