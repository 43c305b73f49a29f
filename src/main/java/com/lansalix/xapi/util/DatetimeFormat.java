/*
 * Converts between Date values and fixed-width, separator-free digit strings in one of five
 * layouts: year, month and day with optional hours, minutes, seconds and milliseconds, or a time
 * alone, all read in the default Calendar's time zone. format and parse both switch on the stored
 * format code. format hands off to append helpers that zero-pad each field into a buffer. parse
 * hands off to helpers that slice digits at fixed offsets through toInt and set them on a
 * Calendar. SIZES_FORMAT, indexed by that code, sizes the buffer and checks input length.
 */
package com.lansalix.xapi.util;

import java.util.Calendar;
import java.util.Date;

public class DatetimeFormat
{
  public static final int FORMAT_FULL_DATE_TIME = 0;
  public static final int FORMAT_DATE_TIME = 1;
  public static final int FORMAT_DATE = 2;
  public static final int FORMAT_FULL_TIME = 3;
  public static final int FORMAT_TIME = 4;
  /**
   * Lengths taken from the pattern strings (17, 14, 8, 9, 6), in the same order as the FORMAT_
   * constants, because the format code is used directly as the index.
   */
  private static final int[] SIZES_FORMAT = { "yyyyMMddHHmmssSSS".length(), "yyyyMMddHHmmss".length(), "yyyyMMdd".length(), "HHmmssSSS".length(), "HHmmss".length() };
  /**
   * The no-arg constructor leaves this at 0, full date-time. A value outside 0..4 makes both
   * format and parse fail with ArrayIndexOutOfBoundsException at the SIZES_FORMAT lookup.
   */
  private int format;

  public DatetimeFormat()
  {
  }

  public DatetimeFormat(int format)
  {
    this.format = format;
  }

  public int getFormat() {
    return format;
  }

  /**
   * checkFormat runs before the assignment, so a rejected code leaves the previous format in
   * place.
   */
  public void setFormat(int format) {
    checkFormat(format);
    this.format = format;
  }

  /**
   * Returns null for a null date. The year is appended without padding, so a year outside
   * 1000..9999 yields a string whose length differs from SIZES_FORMAT, and parse returns null for
   * that string.
   */
  public String format(Date date) {
    if (date == null) {
    	return null;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    // The capacity is only a size hint; the buffer still grows if the year has more digits.
    StringBuffer buffer = createStringBuffer(this.format);
    switch (this.format) {
    case 0:
      appendFullDateTime(buffer, calendar);
      break;
    case 1:
      appendDateTime(buffer, calendar);
      break;
    case 2:
      appendDate(buffer, calendar);
      break;
    case 3:
      appendFullTime(buffer, calendar);
      break;
    case 4:
      appendTime(buffer, calendar);
    }

    return buffer.toString();
  }

  /**
   * Returns null for null input or input of the wrong length. Characters are not checked to be
   * digits; toInt turns each one into its offset from '0'.
   */
  public Date parse(String str)
  {
    if (str == null) {
      return null;
    }
    if (!(isValidLength(this.format, str))) {
      return null;
    }
    switch (this.format) {
    case 0:
      return parseFullDateTime(str);
    case 1:
      return parseDateTime(str);
    case 2:
      return parseDate(str);
    case 3:
      return parseFullTime(str);
    case 4:
      return parseTime(str);
    }

    return parseFullDateTime(str);
  }

  private StringBuffer appendFullDateTime(StringBuffer buffer, Calendar calendar)
  {
    appendDate(buffer, calendar);
    appendFullTime(buffer, calendar);
    return buffer;
  }

  private StringBuffer appendDateTime(StringBuffer buffer, Calendar calendar) {
    appendDate(buffer, calendar);
    appendTime(buffer, calendar);
    return buffer;
  }

  private StringBuffer appendDate(StringBuffer buffer, Calendar calendar) {
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    buffer.append(year);
    if (month < 10) {
    	buffer.append('0');
    }
    buffer.append(month);
    if (day < 10) {
    	buffer.append('0');
    }
    buffer.append(day);
    return buffer;
  }

  private StringBuffer appendFullTime(StringBuffer buffer, Calendar calendar) {
    // Milliseconds come after the seconds, so the full time is the six-digit time plus three more
    // digits.
    appendTime(buffer, calendar);

    int millis = calendar.get(Calendar.MILLISECOND);
    // Pads milliseconds to three digits, for example 7 becomes "007" and 42 becomes "042".
    if (millis < 10) {
    	buffer.append("00");
    }
    else if (millis < 100) {
      buffer.append('0');
    }
    buffer.append(millis);
    return buffer;
  }

  private StringBuffer appendTime(StringBuffer buffer, Calendar calendar) {
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int second = calendar.get(Calendar.SECOND);

    if (hour < 10) {
    	buffer.append('0');
    }
    buffer.append(hour);
    if (minute < 10) {
    	buffer.append('0');
    }
    buffer.append(minute);
    if (second < 10) {
    	buffer.append('0');
    }
    buffer.append(second);
    return buffer;
  }

  /**
   * Fixed offsets: year 0-3, month 4-5, day 6-7, hour 8-9, minute 10-11, second 12-13,
   * milliseconds 14-16.
   */
  private Date parseFullDateTime(String str) {
    char[] chars = str.toCharArray();
    int year = toInt(chars, 0, 4);
    int month = toInt(chars, 4, 2);
    int day = toInt(chars, 6, 2);
    int hour = toInt(chars, 8, 2);
    int minute = toInt(chars, 10, 2);
    int second = toInt(chars, 12, 2);
    int millis = toInt(chars, 14, 3);

    // The Calendar starts at the current instant, but every field is then overwritten, so the
    // result depends only on the input. The default lenient Calendar rolls out-of-range values
    // forward, for example month 13 into the next year.
    Calendar calendar = Calendar.getInstance();
    applyDate(calendar, year, month, day);
    applyFullTime(calendar, hour, minute, second, millis);

    return calendar.getTime();
  }

  private Date parseDateTime(String str) {
    char[] chars = str.toCharArray();
    int year = toInt(chars, 0, 4);
    int month = toInt(chars, 4, 2);
    int day = toInt(chars, 6, 2);
    int hour = toInt(chars, 8, 2);
    int minute = toInt(chars, 10, 2);
    int second = toInt(chars, 12, 2);
    int millis = 0;

    Calendar calendar = Calendar.getInstance();
    applyDate(calendar, year, month, day);
    applyFullTime(calendar, hour, minute, second, millis);

    return calendar.getTime();
  }

  private Date parseDate(String str) {
    char[] chars = str.toCharArray();
    int year = toInt(chars, 0, 4);
    int month = toInt(chars, 4, 2);
    int day = toInt(chars, 6, 2);
    int hour = 0;
    int minute = 0;
    int second = 0;
    int millis = 0;

    Calendar calendar = Calendar.getInstance();
    applyDate(calendar, year, month, day);
    applyFullTime(calendar, hour, minute, second, millis);

    return calendar.getTime();
  }

  private Date parseFullTime(String str) {
    char[] chars = str.toCharArray();
    int hour = toInt(chars, 0, 2);
    int minute = toInt(chars, 2, 2);
    int second = toInt(chars, 4, 2);
    int millis = toInt(chars, 6, 3);

    // No date fields are set, so the result keeps the current day from Calendar.getInstance().
    Calendar calendar = Calendar.getInstance();
    applyFullTime(calendar, hour, minute, second, millis);

    return calendar.getTime();
  }

  private Date parseTime(String str) {
    char[] chars = str.toCharArray();
    int hour = toInt(chars, 0, 2);
    int minute = toInt(chars, 2, 2);
    int second = toInt(chars, 4, 2);
    int millis = 0;

    Calendar calendar = Calendar.getInstance();
    applyFullTime(calendar, hour, minute, second, millis);

    return calendar.getTime();
  }

  private void applyDate(Calendar calendar, int year, int month, int day) {
    calendar.set(Calendar.YEAR, year);
    // Calendar months count from zero, so the text "03" is stored as 2.
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.DAY_OF_MONTH, day);
  }

  private void applyFullTime(Calendar calendar, int hour, int minute, int second, int millis) {
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, second);
    calendar.set(Calendar.MILLISECOND, millis);
  }

  /**
   * Builds the value digit by digit for counts 1 to 4. For example, "0305" with count 4 gives
   * 0*1000+3*100+0*10+5 = 305. Any other count falls back to Integer.parseInt.
   */
  private int toInt(char[] chars, int offset, int count)
  {
	  if (count == 2) {
		  int v1 = chars[offset] - '0';
		  int v2 = chars[offset + 1] - '0';
		  return v1 * 10 + v2;
	  }
	  if (count == 4) {
		  int v1 = chars[offset] - '0';
		  int v2 = chars[offset + 1] - '0';
		  int v3 = chars[offset + 2] - '0';
		  int v4 = chars[offset + 3] - '0';
		  return v1 * 1000 + v2 * 100 + v3 * 10 + v4;
	  }
	  if (count == 3) {
		  int v1 = chars[offset] - '0';
		  int v2 = chars[offset + 1] - '0';
		  int v3 = chars[(offset + 2)] - '0';
		  return v1 * 100 + v2 * 10 + v3;
	  }
	  if (count == 1) {
		  int v1 = chars[offset] - '0';
		  return v1;
	  }
	  return Integer.parseInt(new String(chars, offset, count));
  }

  private StringBuffer createStringBuffer(int format) {
    return new StringBuffer(SIZES_FORMAT[format]);
  }

  private boolean isValidLength(int format, String str) {
    return (str.length() == SIZES_FORMAT[format]);
  }

  private void checkFormat(int format) {
    // Accepts exactly the five codes, 0 through 4, the same range as SIZES_FORMAT.
    if ((format < 0) || (format > 4))
    {
      throw new IllegalArgumentException();
    }
  }
}
