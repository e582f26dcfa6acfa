/*
 * Converts between Date and the RFC 1123 and ISO 8601 text forms, and supplies fixed far-past and
 * far-future dates. Each throwing parser has an overload that returns a caller's default date
 * instead.
 */
package com.zalnolin.fmslib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class FMSDate {
  public static Date dateFromRFC1123String(String rfc1123String) throws ParseException {
    // A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the US
    // locale, so English day and month names parse whatever the default locale is.
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);
    return dateFormat.parse(rfc1123String);
  }

  /**
   * Any exception yields defaultDate, which may itself be null.
   */
  public static Date dateFromRFC1123String(String rfc1123String, Date defaultDate) {
    try {
      return dateFromRFC1123String(rfc1123String);
    } catch(Exception e) {
      return defaultDate;
    }
  }

  public static Date dateFromISO8601StringWithMilliseconds(String iso86012StringWithMilli) throws ParseException {
    // Each "Z" becomes "+0000" because the Z pattern letter needs a numeric offset: "...:05.120Z"
    // parses as "...:05.120+0000", and "-0500" passes through unchanged.
    String fixedIso8601String = iso86012StringWithMilli.replaceAll("Z", "+0000");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    return dateFormat.parse(fixedIso8601String);
  }

  public static Date dateFromISO8601String(String iso8601String) throws ParseException {
    // Input with fractional seconds fails here, and the two-argument overload relies on that to
    // fall back.
    String fixedIso8601String = iso8601String.replaceAll("Z", "+0000");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    return dateFormat.parse(fixedIso8601String);
  }

  // Tries the plain format first, then the one with milliseconds.
  public static Date dateFromISO8601String(String iso8601String, Date defaultDate) {
    try {
      return dateFromISO8601String(iso8601String);
    } catch(Exception e) {
      try {
        return dateFromISO8601StringWithMilliseconds(iso8601String);
      } catch(Exception e2) {
        return defaultDate;
      }
    }
  }

  @Deprecated
  public static Date dateFromString(String dateString) throws ParseException {
    return dateFromISO8601String(dateString);
  }

  @Deprecated
  public static Date dateFromString(String dateString, Date defaultDate) {
    return dateFromISO8601String(dateString, defaultDate);
  }

  public static Date distantPast() {
    // Only year, month and day are set, so the time of day comes from the moment of the call.
    Calendar cal = new GregorianCalendar();

    cal.set(-1899, Calendar.DECEMBER, 31);

    return cal.getTime();
  }

  public static Date distantFuture() {
    Calendar cal = new GregorianCalendar();

    cal.set(2100, Calendar.JANUARY, 1);

    return cal.getTime();
  }

  public static String stringFromDate(Date date) {
    // The zone set for "Z" has zero offset, so the literal 'Z' suffix matches the printed time.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("Z"));
    return dateFormat.format(date);
  }

  public static String rfc1123StringFromDate(Date date) {
    // Uses the same pattern and US locale as dateFromRFC1123String, so its output parses back with
    // that method.
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("Z"));
    return dateFormat.format(date);
  }
}
