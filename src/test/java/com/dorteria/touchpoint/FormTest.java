package com.dorteria.touchpoint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import apphost.AppHost;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TP;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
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
    for (String step : new String[] {"tap:Library", "tap:Contact form", "tap:Close"}) {
      host.step(step);
    }
    // A web link tapped in the form opens in the app's browser, away from the form's script interface.
    WebView form = null;
    WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
    for (String name : windows.getViewRootNames()) {
      form = form != null ? form : windows.getRootView(name).findViewById(R.id.form_webview);
    }
    assertTrue(shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("https://example.org/hours"); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }));
    host.step("wait:100");
    assertTrue(host.screenText(), host.screenText().contains("[web page #webView] https://example.org/hours"));
    host.step("back");
    // The page's script hands the form's values to the app after each Send or Preview.
    String values = "js:receiveFormJsonString={\"name\":\"Ann Lee\",\"message\":\"Call me back\",\"store\":\"\"}";
    for (String step : new String[] {"js:submit", values, "js:preview", values}) {
      host.step(step);
    }
    File[] forms = new File(System.getProperty("stub.store"), "forms").listFiles();
    assertTrue(forms != null && forms.length == 1 && new String(Files.readAllBytes(forms[0].toPath())).contains("Ann Lee"));
    assertTrue(host.screenText(), host.screenText().contains("Swipe to turn pages"));
    try (PDDocument shown = Loader.loadPDF(new File(TP.getShareableDir(), "form_filled.pdf"))) {
      assertTrue(new PDFTextStripper().getText(shown).contains("Call me back"));
    }
  }
}
