/*
 * Signs in, opens the store locator and gives a location, expecting the stores listed nearest
 * first. It then opens the nearest store to see its hours and selects it, and the choice must be
 * written to the accounts file.
 */
package com.dorteria.touchpoint;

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
public class StoreLocatorTest {
  @Test
  public void listsStoresNearestFirstOpensOneAndMakesItTheDefault() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("tap:@ic_menu_locations");
    host.step("location:39.80,-89.64");
    host.step("allow");
    String list = host.screenText();
    // (?s) lets .* span line breaks, so the check fixes only the order of the three stores and
    // their distances, not what lies between them.
    assertTrue(list, list.matches("(?s).*Springfield Main Street\n1.4 mi\n.*Lakeside Corner\n592.6 mi\n"
        + ".*Riverton Plaza\n996.4 mi\n.*"));
    host.step("tap:1.4 mi");
    // The hours line may be a time range or Closed, so the check passes whatever day the test
    // runs.
    assertTrue(host.screenText(), host.screenText().matches("(?s).*Pharmacy hours\n(\\d+:\\d+-\\d+:\\d+|Closed)\n"
        + "Directions\nSelect this pharmacy\n.*"));
    host.step("tap:#set_as_my_pharmacy");
    // The selection is read back from accounts.json in the directory named by the stub.store
    // system property.
    String accounts = new String(Files.readAllBytes(new File(System.getProperty("stub.store"), "accounts.json").toPath()));
    assertTrue(accounts, accounts.contains("\"dorteria-touchpoint\": \"store-1\""));
  }
}
