/*
 * Registers Libretto's built-in date and time-zone functions in a FunctionTable, each as a small
 * BuiltInFunction subclass whose call reads its arguments and the current context value. The
 * element-wise functions unpack fields from a Date using the LocalContext's default time zone,
 * format or convert dates, or filter dates by comparison. The static functions list time zones,
 * define new ones in the LocalContext's zone map, or pick the default zone. A zone must be added
 * with date-add-timezone before date-set-default-timezone or date-convert can find it by name,
 * because those lookups use only the context's map, keyed by lowercased ID.
 */
package org.telnerio.libretto.function;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.T;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.parser.FunctionTable;

public class DateFuncs {

  /**
   * This is the main function of the library which initializes it by adding all the built-in functions into the <i>functionTable</i>.
   *
   *
   * @param funs The table of registered functions.
   */
  public static void init(FunctionTable funs) {
    // Eighteen functions are pushed; date-add-timezone is registered twice, once with arity 2 and
    // once with arity 11.
    funs.pushFunction(new FunDateFormat1());
    funs.pushFunction(new FunDateYear0());
    funs.pushFunction(new FunDateDayMonth0());
    funs.pushFunction(new FunDateDayWeek0());
    funs.pushFunction(new FunDateDayYear0());
    funs.pushFunction(new FunDateMonth0());
    funs.pushFunction(new FunDateHours0());
    funs.pushFunction(new FunDateMinutes0());
    funs.pushFunction(new FunDateSeconds0());
    funs.pushFunction(new FunDateConvert2());
    funs.pushFunction(new FunAfter1());
    funs.pushFunction(new FunBefore1());
    funs.pushFunction(new FunDateTimezones0());
    funs.pushFunction(new FunDateDefinedTimezones0());
    funs.pushFunction(new FunDateSetDefaultTimezone1());
    funs.pushFunction(new FunDateAddTimezone11());
    funs.pushFunction(new FunDateAddTimezone2());
    funs.pushFunction(new FunDate0());
  }
  /**
   * Maps lowercase three-letter weekday names to Calendar constants, plus "none" as 0, which
   * SimpleTimeZone reads as "the exact day of month".
   */
  private static final Map<String, Integer> days = new HashMap<String, Integer>();
  /**
   * Maps lowercase three-letter month names to Calendar's zero-based month constants, so "jan" is
   * 0 and "dec" is 11.
   */
  private static final Map<String, Integer> months = new HashMap<String, Integer>();
  /**
   * IDs are stored lowercased, and the functions here lowercase the ID they are given, so an ID
   * is accepted in any case.
   */
  private static final Set timeZoneIDs = new HashSet();
  static {
    // Only IDs the JDK knows are accepted by date-add-timezone, even though the offset given there
    // may differ from that zone's real one.
    for (String s : TimeZone.getAvailableIDs()) {
      timeZoneIDs.add(s.toLowerCase());
    }
    days.put("sun", Calendar.SUNDAY);
    days.put("mon", Calendar.MONDAY);
    days.put("tue", Calendar.TUESDAY);
    days.put("wed", Calendar.WEDNESDAY);
    days.put("thu", Calendar.THURSDAY);
    days.put("fri", Calendar.FRIDAY);
    days.put("sat", Calendar.SATURDAY);
    days.put("none", 0);

    months.put("jan", Calendar.JANUARY);
    months.put("feb", Calendar.FEBRUARY);
    months.put("mar", Calendar.MARCH);
    months.put("apr", Calendar.APRIL);
    months.put("may", Calendar.MAY);
    months.put("jun", Calendar.JUNE);
    months.put("jul", Calendar.JULY);
    months.put("aug", Calendar.AUGUST);
    months.put("sep", Calendar.SEPTEMBER);
    months.put("oct", Calendar.OCTOBER);
    months.put("nov", Calendar.NOVEMBER);
    months.put("dec", Calendar.DECEMBER);
  }

  /**
   * date-add-timezone/2(id, offset) defines a fixed-offset zone with no daylight saving.
   */
  static class FunDateAddTimezone2 extends BuiltInFunction {

    FunDateAddTimezone2() {
      super("date-add-timezone", 2, T.STATIC);
    }

    @Override
    public Object call(LocalContext konto) {
      // Argument indexes start at 1 here; the lowercased ID is both the lookup key and the value
      // returned.
      String id = this.getStringArg(1).toLowerCase();
      if (!timeZoneIDs.contains(id)) {
        throw new RuntimeException("Invalid time zone \"" + id + '"');
      }
      int offset = getIntegerArg(2);
      // SimpleTimeZone takes its raw offset in milliseconds, so one hour ahead of UTC is 3600000.
      TimeZone tz = new SimpleTimeZone(offset, id);
      // Stored in the context's own zone map, so it becomes visible to date-convert,
      // date-set-default-timezone and date-defined-timezones.
      konto.getTimeZones().put(id, tz);
      return id;
    }
  }

  /**
   * date-add-timezone/11 defines a zone with a daylight-saving rule: id, raw offset, four
   * start-rule arguments (3 to 6), four end-rule arguments (7 to 10) and the daylight saving
   * amount in milliseconds.
   */
  static class FunDateAddTimezone11 extends BuiltInFunction {

    FunDateAddTimezone11() {
      super("date-add-timezone", 11, T.STATIC);
    }

    @Override
    public Object call(LocalContext konto) {
      String id = getStringArg(1).toLowerCase();
      if (!timeZoneIDs.contains(id)) {
        throw new RuntimeException("Invalid time zone \"" + id + '"');
      }
      int offset = getIntegerArg(2);
      int[] startdate = this.getDaylight(3);
      int[] enddate = getDaylight(7);
      int summeroffset = getIntegerArg(11);
      TimeZone tz = new SimpleTimeZone(offset, id,
              startdate[0], // start month
              startdate[1], // start date
              startdate[2], // day-of-week
              startdate[3], // start time
              enddate[0], // end month
              enddate[1], // end date
              enddate[2], // day-of-week
              enddate[3], // end time
              summeroffset);
      konto.getTimeZones().put(id, tz);
      return id;
    }

    /**
     * Reads four arguments from argoffset on (month name, date or "last", weekday name, time in
     * milliseconds) and turns them into a SimpleTimeZone rule of {month, day of month, day of
     * week, time}. Names are matched as given, so they must already be lowercase.
     */
    private int[] getDaylight(int argoffset) {
      int[] values = new int[4];
      String month1 = getStringArg(0 + argoffset); // start month
      int month1num;
      try {
        // An unknown name makes get return null, and unboxing that null throws, which the catch
        // turns into the error below.
        month1num = months.get(month1);
      } catch (Exception e) {
        throw new RuntimeException("Invalid daylight time starting month \"" + month1 + '"');
      }

      // The date is either an integer day of month or "last", which is stored as -1
      boolean isLast = false;
      // The date may be an Integer day of month or the string "last"; any other type is rejected.
      Object date1 = getSingleArg(1 + argoffset);
      int date1num;
      if (date1 instanceof String) {
        if (!date1.equals("last")) {
          throw new RuntimeException("Invalid daylight time starting date \"" + date1 + '"');
        }
        date1num = -1;
        isLast = true;
      } else if (date1 instanceof Integer) {
        date1num = (Integer) date1;
      } else {
        throw new RuntimeException("Invalid daylight time starting date \"" + date1 + '"');
      }

      // Daylight time starting dayofweek
      String day = getStringArg(2 + argoffset);
      // "last" combined with "none" is rejected, because a day of month of -1 with no weekday
      // names no single day.
      if (day.equals("none") && date1num < 0) {
        throw new RuntimeException("Day of month must be positive if day of week is  \"none\"");
      }
      int day1num;
      try {
        // The weekday sign picks the SimpleTimeZone mode: with "last" it stays positive, giving
        // the last such weekday in the month; with a number it is negated, giving the first such
        // weekday on or after that date; "none" stays 0, giving the exact date. Example: "mar", 8,
        // "sun", 7200000 gives {2, 8, -1, 7200000}, the first Sunday on or after March 8 at 02:00.
        day1num = days.get(day);
        if (!isLast) {
          day1num = -day1num;
        }
      } catch (Exception e) {
        throw new RuntimeException("Invalid daylight time starting month \"" + month1 + '"');
      }

      // Time in millis
      int time1num = getIntegerArg(3 + argoffset);

      values[0] = month1num;
      values[1] = date1num;
      values[2] = day1num;
      values[3] = time1num;
      return values;
    }
  }

  /**
   * date-convert/2(from, to) reparses the context value's string form as a time in one zone and
   * rewrites it, in the same pattern, as the time in the other.
   */
  static class FunDateConvert2 extends BuiltInFunction {

    FunDateConvert2() {
      super("date-convert", 2, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      String fsts = this.getStringArg(1);
      String snds = this.getStringArg(2);
      TimeZone tz1;
      // Only the exact lowercase word "default" selects the context's default zone; any other name
      // is lowercased and looked up in the defined zones.
      if (fsts.equals("default")) {
        tz1 = konto.getDefaultTZ();
      } else {
        tz1 = konto.getTimeZones().get(fsts.toLowerCase());
      }
      TimeZone tz2;
      if (snds.equals("default")) {
        tz2 = konto.getDefaultTZ();
      } else {
        tz2 = konto.getTimeZones().get(snds.toLowerCase());
      }
      if (tz1 == null) {
        throw new RuntimeException("Time zone \"" + fsts + "\" not found");
      }
      if (tz2 == null) {
        throw new RuntimeException("Time zone \"" + snds + "\" not found");
      }
      Object oo = this.getCurrentValue();
      oo = ObjectContainer.getObject(oo);
      // A one-element array serves as an out-parameter: getNormalizedDate puts the pattern it
      // recognised into format[0], and that pattern is reused for the output.
      String[] format = new String[1];
      Date date = LocalContext.getNormalizedDate(oo.toString(), tz1, format);
      DateFormat df = new SimpleDateFormat(format[0]);
      df.setTimeZone(tz2);
      // Returns a plain String rather than a collection.
      return df.format(date);
    }
  }

  /**
   * date-format/1(pattern) formats the unwrapped context date with a SimpleDateFormat pattern, in
   * the context's default time zone.
   */
  static class FunDateFormat1 extends BuiltInFunction {

    /**
     * Element-wise: called with each context value as the current value.
     */
    FunDateFormat1() {
      super("date-format", 1, T.ELEMENT_WISE);
    }

    /**
     * @see org.telnerio.libretto.function.LibrettoFunction#call(org.telnerio.libretto.LocalContext)
     */
    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      String form = getStringArg(1);
      Object oo = getCurrentValue();
      // The context value may be wrapped, so it is unwrapped before the Date type check.
      oo = ObjectContainer.getObject(oo);
      if (!(oo instanceof Date)) {
        throw new RuntimeException("The context of date-format/0 must be in a date value");
      }
      Date date = (Date) oo;
      // The pattern comes from the script, so an invalid pattern makes SimpleDateFormat throw
      // here.
      DateFormat df = new SimpleDateFormat(form);
      df.setTimeZone(konto.getDefaultTZ());
      result.addAllTyped(df.format(date));
      return result;
    }
  }

  /**
   * date-day-month/0 returns the day of month, 1 to 31, as a bare Integer; the context value is
   * checked as given, without unwrapping.
   */
  static class FunDateDayMonth0 extends BuiltInFunction {

    FunDateDayMonth0() {
      super("date-day-month", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      Object oo = getCurrentValue();
      if (!(oo instanceof Date)) {
        throw new RuntimeException("The context of date-day-month/0 must be a date");
      }
      Date date = (Date) oo;
      Calendar cal = new GregorianCalendar(konto.getDefaultTZ());
      cal.setTime(date);
      return cal.get(Calendar.DAY_OF_MONTH);
    }
  }

  /**
   * date-day-week/0 yields a one-element collection holding Calendar's weekday number, from Sunday
   * as 1 to Saturday as 7.
   */
  static class FunDateDayWeek0 extends BuiltInFunction {

    FunDateDayWeek0() {
      super("date-day-week", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      Object oo = getCurrentValue();
      if (!(oo instanceof Date)) {
        throw new RuntimeException("A date not found in the context value of date-day-week/0");
      }
      Date date = (Date) oo;
      Calendar cal = new GregorianCalendar(konto.getDefaultTZ());
      cal.setTime(date);
      result.addAllTyped(cal.get(Calendar.DAY_OF_WEEK));
      return result;
    }
  }

  /**
   * date-day-year/0 yields the day of the year, 1 to 366, in a one-element collection.
   */
  static class FunDateDayYear0 extends BuiltInFunction {

    FunDateDayYear0() {
      super("date-day-year", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      Object oo = getCurrentValue();
      if (!(oo instanceof Date)) {
        throw new RuntimeException("A date not found in the context value of date-day-year/0");
      }
      Date date = (Date) oo;
      Calendar cal = new GregorianCalendar(konto.getDefaultTZ());
      cal.setTime(date);
      result.addAllTyped(cal.get(Calendar.DAY_OF_YEAR));
      return result;
    }
  }

  static class FunDateMonth0 extends BuiltInFunction {

    FunDateMonth0() {
      super("date-month", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      Object oo = getCurrentValue();
      if (!(oo instanceof Date)) {
        throw new RuntimeException("A date not found in the context value of date-month/0");
      }
      Date date = (Date) oo;
      Calendar cal = new GregorianCalendar(konto.getDefaultTZ());
      cal.setTime(date);
      // Calendar months are zero-based, so 1 is added: a January date yields 1 and a December date
      // yields 12.
      result.addAllTyped(cal.get(Calendar.MONTH) + 1);
      return result;
    }
  }

  /**
   * date-year/0 yields the calendar year in the default zone, in a one-element collection.
   */
  static class FunDateYear0 extends BuiltInFunction {

    FunDateYear0() {
      super("date-year", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      Object oo = getCurrentValue();
      if (!(oo instanceof Date)) {
        throw new RuntimeException("A date not found in the context value of date-year/0");
      }
      Date date = (Date) oo;
      Calendar cal = new GregorianCalendar(konto.getDefaultTZ());
      cal.setTime(date);
      result.addAllTyped(cal.get(Calendar.YEAR));
      return result;
    }
  }

  /**
   * date-hours/0 yields the hour of day, 0 to 23, in the default zone.
   */
  static class FunDateHours0 extends BuiltInFunction {

    FunDateHours0() {
      super("date-hours", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      Object oo = getCurrentValue();
      if (!(oo instanceof Date)) {
        throw new RuntimeException("A date not found in the context value of date-hours/0");
      }
      Date date = (Date) oo;
      // Setting the zone before setTime gives the same result as passing it to the constructor, as
      // the sibling functions do.
      Calendar cal = new GregorianCalendar();
      cal.setTimeZone(konto.getDefaultTZ());
      cal.setTime(date);
      result.addAllTyped(cal.get(Calendar.HOUR_OF_DAY));
      return result;
    }
  }

  /**
   * date-minutes/0 yields the minute, 0 to 59, in the default zone.
   */
  static class FunDateMinutes0 extends BuiltInFunction {

    FunDateMinutes0() {
      super("date-minutes", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      Object oo = getCurrentValue();
      if (!(oo instanceof Date)) {
        throw new RuntimeException("A date not found in the context value of date-minutes/0");
      }
      Date date = (Date) oo;
      Calendar cal = new GregorianCalendar(konto.getDefaultTZ());
      cal.setTime(date);
      result.addAllTyped(cal.get(Calendar.MINUTE));
      return result;
    }
  }

  /**
   * date-seconds/0 yields the second, 0 to 59, in the default zone.
   */
  static class FunDateSeconds0 extends BuiltInFunction {

    FunDateSeconds0() {
      super("date-seconds", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      Object oo = getCurrentValue();
      if (!(oo instanceof Date)) {
        throw new RuntimeException("A date not found as the context value of date-seconds/0");
      }
      Date date = (Date) oo;
      Calendar cal = new GregorianCalendar(konto.getDefaultTZ());
      cal.setTime(date);
      result.addAllTyped(cal.get(Calendar.SECOND));
      return result;
    }
  }

  /**
   * date-after/1 acts as a filter: the collection holds the context date if it is strictly later
   * than the argument, and is empty otherwise.
   */
  static class FunAfter1 extends BuiltInFunction {

    FunAfter1() {
      super("date-after", 1, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      Date snd = getDateArg(1);
      Object oo = getCurrentValue();
      oo = ObjectContainer.getObject(oo);
      if (!(oo instanceof Date)) {
        throw new RuntimeException("The 1st argument must be a date in date-after/1");
      }
      Date fst = (Date) oo;
      if (snd == null) {
        throw new RuntimeException("The argument of dt-after/1 must be a date");
      }
      // Equal instants give an empty result, since Date.after is strict.
      if (fst.after(snd)) {
        result.addAllTyped(oo);
      }
      return result;
    }
  }

  /**
   * date-before/1 is the mirror filter, keeping the context date only when it is strictly earlier
   * than the argument.
   */
  static class FunBefore1 extends BuiltInFunction {

    FunBefore1() {
      super("date-before", 1, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection result = OntCC.newCol();
      Date snd = getDateArg(1);
      Object oo = getCurrentValue();
      oo = ObjectContainer.getObject(oo);
      if (!(oo instanceof Date)) {
        throw new RuntimeException("The 1st argument must be a date in date-after/1");
      }
      Date fst = (Date) oo;
      if (snd == null) {
        throw new RuntimeException("The argument of dt-after/1 must be a date");
      }
      if (fst.before(snd)) {
        result.addAllTyped(oo);
      }
      return result;
    }
  }

  /**
   * date-set-default-timezone/1 switches the zone that every element-wise date function here uses.
   */
  static class FunDateSetDefaultTimezone1 extends BuiltInFunction {

    FunDateSetDefaultTimezone1() {
      super("date-set-default-timezone", 1, T.STATIC);
    }

    @Override
    public Object call(LocalContext konto) {
      String tzstr = getStringArg(1);
      // Only zones already added to the context can be chosen; JDK IDs that were never added fail.
      TimeZone tz = konto.getTimeZones().get(tzstr.toLowerCase());
      if (tz == null) {
        throw new RuntimeException("Time zone with ID \"" + tzstr + "\" not defined in date-set-default-timezone/1");
      }
      konto.setDefaultTZ(tz);
      // Returns the name as given, not lowercased.
      return tzstr;
    }
  }

  /**
   * date-timezones/0 lists every JDK zone ID in its original case, whether or not it is defined in
   * the context.
   */
  static class FunDateTimezones0 extends BuiltInFunction {

    FunDateTimezones0() {
      super("date-timezones", 0, T.STATIC);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection sc = OntCC.newCol();
      for (String z : TimeZone.getAvailableIDs()) {
        sc.addAllTyped(z);
      }
      return sc;
    }
  }

  static class FunDateDefinedTimezones0 extends BuiltInFunction {

    FunDateDefinedTimezones0() {
      super("date-defined-timezones", 0, T.STATIC);
    }

    @Override
    public Object call(LocalContext konto) {
      OntCollection sc = OntCC.newCol();
      // Keys added by date-add-timezone are lowercase, so the listed names differ in case from
      // those of date-timezones.
      for (String z : konto.getTimeZones().keySet()) {
        sc.addAllTyped(z);
      }
      return sc;
    }
  }

  /**
   * date/0 returns a new Date for the moment of the call, ignoring the context value, as a bare
   * Date rather than a collection.
   */
  static class FunDate0 extends BuiltInFunction {

    FunDate0() {
      super("date", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext lc) {
      return new Date();
    }
  }

}
