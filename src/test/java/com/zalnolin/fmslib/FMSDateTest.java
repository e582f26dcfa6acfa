/*
 * Checks FMSDate's ISO 8601 and RFC 1123 conversions. Parsing must work with and without
 * milliseconds, and formatting must give back the same text. Unparsable text must return the given
 * default object. RFC 1123 must keep English day and month names even under a German default
 * locale.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FMSTestApplication.class)
public class FMSDateTest {
  @Test
  public void isoDatesParseWithAndWithoutMillisecondsAndRoundTrip() throws Exception {
    Date plain = FMSDate.dateFromISO8601String("2021-11-19T18:06:44Z", null);
    assertEquals(1637345204000L, plain.getTime());
    // The .250 fraction adds exactly 250 to the whole-second millisecond value, so the fraction is
    // read as milliseconds.
    assertEquals(1637345204250L, FMSDate.dateFromISO8601String("2021-11-19T18:06:44.250Z", null).getTime());
    assertEquals("2021-11-19T18:06:44Z", FMSDate.stringFromDate(plain));
  }

  @Test
  public void unparsableDatesFallBackToTheDefault() {
    Date fallback = new Date(0);
    // assertSame, not assertEquals: the very default instance must come back for both formats.
    assertSame(fallback, FMSDate.dateFromISO8601String("yesterday", fallback));
    assertSame(fallback, FMSDate.dateFromRFC1123String("yesterday", fallback));
  }

  @Test
  public void rfc1123DatesUseEnglishNamesWhateverTheDefaultLocale() throws Exception {
    // The default locale is shared by the whole JVM, so the old one is restored in finally even
    // when an assertion fails, and later tests are not affected.
    Locale before = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      Date date = FMSDate.dateFromRFC1123String("Fri, 19 Nov 2021 18:06:44 GMT");
      assertEquals(1637345204000L, date.getTime());
      assertEquals("Fri, 19 Nov 2021 18:06:44 GMT", FMSDate.rfc1123StringFromDate(date));
    } finally {
      Locale.setDefault(before);
    }
  }
}
