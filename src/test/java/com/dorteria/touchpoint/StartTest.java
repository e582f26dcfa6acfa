/*
 * Walks through a first launch by hand: accept the terms, sign in with a wrong password, dismiss
 * the error, then retry with the right one. It ends by checking the library's three categories.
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
public class StartTest {
  @Test
  public void startsThroughTermsAndSignInToTheLibraryCategories() throws Exception {
    AppHost host = new AppHost();
    host.start();
    assertTrue(host.screenText().contains("Terms of Service"));
    host.step("tap:Accept");
    host.step("tap:Sign in with a password");
    host.step("type:Email=alice@example.com");
    host.step("type:Password=wrong");
    host.step("tap:Log in");
    assertTrue(host.screenText(), host.screenText().contains("The email address or password is not correct."));
    // The error dialog is dismissed before the password is typed again. The email field is not
    // typed a second time, so it has to keep its earlier value.
    host.step("tap:OK");
    host.step("type:Password=alice-pass");
    host.step("tap:Log in");
    String library = host.screenText();
    assertTrue(library, library.contains("Getting started") && library.contains("Library") && library.contains("Media"));
  }
}
