/*
 * Drives the password-reset and email-link sign-in screens end to end. It checks the error shown
 * for an address that has no account, then follows the mailed link back into the app.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
  @Test
  public void resetsPasswordsAndSignsInWithAMailedLink() throws Exception {
    AppHost host = new AppHost();
    host.start();
    // A reset for a known account is dismissed with OK. A second reset then goes to an address
    // that no account uses, which must bring up the error text.
    for (String step : new String[] {"tap:Accept", "tap:Sign in with a password", "tap:Forgot password?",
        "type:#editText=bob@example.com", "tap:Reset", "tap:OK", "tap:Forgot password?",
        "type:#editText=nobody@example.com", "tap:Reset"}) {
      host.step(step);
    }
    assertTrue(host.screenText(), host.screenText().contains("No account uses this email address."));
    for (String step : new String[] {"tap:OK", "tap:Sign in with an email link", "type:#email1=alice@example.com",
        "tap:Send me a sign-in link"}) {
      host.step(step);
    }
    // Every file in the outbox under the stub.store directory is joined into one string, so the
    // checks below see all mail sent during the test.
    String mail = "";
    for (File file : new File(System.getProperty("stub.store"), "outbox").listFiles()) {
      mail += new String(Files.readAllBytes(file.toPath()));
    }
    Matcher link = Pattern.compile("https://\\S+/login/\\S+").matcher(mail);
    // link.find() runs inside this assertion and must succeed before link.group() is called.
    // Moving it out of the && or below the group call makes group throw IllegalStateException.
    assertTrue(mail, mail.contains("To: bob@example.com\nSubject: Your new password") && link.find());
    // Opening the mailed link must sign in without a password and land on the library, which shows
    // Getting started.
    host.step("open:" + link.group());
    assertTrue(host.screenText(), host.screenText().contains("Getting started"));
  }
}
