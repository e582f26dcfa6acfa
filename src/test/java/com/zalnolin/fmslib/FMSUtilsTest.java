/*
 * Checks webColor on hex text with or without #. Three or four digits double each digit, so "8123"
 * gives 0x88112233. Six digits get an opaque alpha, eight carry their own alpha, and any other
 * length or text gives 0.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FMSUtilsTest {
  @Test
  public void webColorsParseShortLongAndAlphaFormsAndRejectTheRest() {
    assertEquals(0xFFFF00AA, FMSUtils.webColor("#f0a"));
    assertEquals(0xFFFF00AA, FMSUtils.webColor("FF00aa"));
    assertEquals(0x80FF0000, FMSUtils.webColor("#80ff0000"));
    assertEquals(0x88112233, FMSUtils.webColor("8123"));
    assertEquals(0, FMSUtils.webColor("#12345"));
    assertEquals(0, FMSUtils.webColor("red"));
  }
}
