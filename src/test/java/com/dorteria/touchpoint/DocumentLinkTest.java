/*
 * Passes a document link to signIn so that it is opened before the app starts. It then checks that
 * the guide shows once sign-in has finished and the library has loaded.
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
public class DocumentLinkTest {
  @Test
  public void documentLinkAtColdStartOpensTheDocumentOnceTheLibraryHasLoaded() throws Exception {
    AppHost host = AppSteps.signIn("open:https://m.library-host.example/dorteria-touchpoint/document/doc-guide");
    assertTrue(host.screenText(), host.screenText().contains("Getting started guide\nDone"));
  }
}
