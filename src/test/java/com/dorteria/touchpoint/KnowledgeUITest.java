/*
 * Turns the knowledge UI on before sign-in and checks the library's category buttons in order. It
 * then opens one category and a document from it.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import com.zalnolin.touchpoint.TouchpointControl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KnowledgeUITest {
  @Test
  public void knowledgeUILibraryShowsItsButtonsOpensACategoryAndADocument() throws Exception {
    // Set before signIn, so the library appears with the knowledge UI from its first screen.
    TouchpointControl.touchpointControl().setUseKUI(true);   // tp_use_knowledge_ui = true
    AppHost host = AppSteps.signIn();
    // The three categories must appear as consecutive buttons, in this order.
    assertTrue(host.screenText(), host.screenText().contains("[button #button] Getting started\n"
        + "[button #button] Library\n[button #button] Media\n"));
    host.step("tap:Getting started");
    assertTrue(host.screenText(), host.screenText().contains("About the library"));
    host.step("tap:About the library");
    // The document opens as the bundled HTML page.
    assertTrue(host.screenText(), host.screenText().contains("/assets/dorteria-touchpoint/html/page.html"));
  }
}
