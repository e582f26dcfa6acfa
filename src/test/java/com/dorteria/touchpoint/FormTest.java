/*
 * Fills the contact form through page-script steps and submits it. It then previews the form and
 * reads the filled PDF's text to confirm the values went in.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import com.zalnolin.touchpoint.model.TP;
import java.io.File;
import java.nio.file.Files;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormTest {
  @Test
  public void submitsTheFilledFormAndPreviewsItsFilledPdf() throws Exception {
    AppHost host = AppSteps.signIn();
    // The page's script hands the form's values to the app after each Send or Preview.
    String values = "js:receiveFormJsonString={\"name\":\"Ann Lee\",\"message\":\"Call me back\",\"store\":\"\"}";
    // Each js:submit and each js:preview is followed by the values step, because the values arrive
    // only through that callback and not through the trigger.
    for (String step : new String[] {"tap:Library", "tap:Contact form", "tap:Close", "js:submit", values, "js:preview",
        values}) {
      host.step(step);
    }
    File[] forms = new File(System.getProperty("stub.store"), "forms").listFiles();
    // Exactly one stored form must exist under the stub.store directory, and it must contain the
    // typed name.
    assertTrue(forms != null && forms.length == 1 && new String(Files.readAllBytes(forms[0].toPath())).contains("Ann Lee"));
    assertTrue(host.screenText(), host.screenText().contains("Swipe to turn pages"));
    // The preview's PDF is read back from the shareable directory, and try-with-resources closes
    // it even when the assertion fails.
    try (PDDocument shown = Loader.loadPDF(new File(TP.getShareableDir(), "form_filled.pdf"))) {
      assertTrue(new PDFTextStripper().getText(shown).contains("Call me back"));
    }
  }
}
