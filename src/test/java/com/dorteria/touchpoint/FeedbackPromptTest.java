/*
 * Opens a document five times to trigger the rating prompt, answers No and sends written feedback.
 * It then checks the single feedback session stored, including its log attachment.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackPromptTest {
  @Test
  public void promptsOnTheFifthDocumentAndSendsFeedbackWithTheLog() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("tap:Library");
    // Five opens are made, and the prompt is checked only after the fifth.
    for (int i = 0; i < 5; i++) {
      host.step("tap:Release notes");   // a plain text file: counted as opened, shown by no screen of the app
    }
    assertTrue(host.screenText(), host.screenText().contains("Do you like Touchpoint?"));
    host.step("tap:No");
    host.step("type:Your feedback=The search is hard to find");
    host.step("tap:Send");
    // Exactly one session folder must exist, holding a submit.json with the typed text and an
    // attachments folder whose first entry is a log file.
    File[] sessions = new File(System.getProperty("stub.store"), "feedback").listFiles();
    assertEquals(1, sessions.length);
    assertTrue(new String(Files.readAllBytes(new File(sessions[0], "submit.json").toPath())).contains("The search is hard"));
    assertTrue(new File(sessions[0], "attachments").list()[0].startsWith("log-"));
  }
}
