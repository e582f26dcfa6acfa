/*
 * Opens the Pictures gallery and samples the centre pixel of a screenshot before and after a
 * swipe. It compares colour channels rather than exact values, so small rendering differences do
 * not matter.
 */
package com.dorteria.touchpoint;

import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A gallery of two images (the blue sea, the yellow field): the first drawn, a swipe brings the second, which share sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
  @Test
  public void drawsTheFirstImageAndSwipesToTheSecond() throws Exception {
    AppHost host = AppSteps.signIn();
    host.step("tap:Library");
    host.step("tap:Pictures");
    int sea = middle(host);
    host.step("swipe:left");
    int field = middle(host);
    // The channels come from the packed RGB int: the low byte is blue and bits 16 to 23 are red.
    // For 0x2060C0, blue is 192 and red is 32, so the sea passes. The field needs red above twice
    // its blue.
    assertTrue(Integer.toHexString(sea), (sea & 0xff) > (sea >> 16 & 0xff));
    assertTrue(Integer.toHexString(field), (field >> 16 & 0xff) > 2 * (field & 0xff));
    // The shared file name and subject must belong to the second image, which is the one on
    // screen.
    host.step("tap:@fpa_tool_share");   // shares the image shown, not the first page
    assertTrue(host.screenText(), host.screenText().contains("shareable/picture-field.png.png, android.intent.extra.SUBJECT=Field}"));
  }

  /** The colour in the middle of the screenshot that show() saves. */
  private static int middle(AppHost host) throws Exception {
    host.show();
    // Screenshots are read from the folder named by the apphost.out property, falling back to
    // target/apphost. The newest by modification time wins, and on equal times the later-listed
    // file is taken.
    File[] shots = new File(System.getProperty("apphost.out", "target/apphost")).listFiles((d, n) -> n.endsWith(".png"));
    File last = shots[0];
    for (File shot : shots) {
      last = shot.lastModified() >= last.lastModified() ? shot : last;
    }
    BufferedImage image = ImageIO.read(last);
    return image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
  }
}
