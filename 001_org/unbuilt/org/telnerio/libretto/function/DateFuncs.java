/*
 * Supplies the date built-ins of the language: init registers each one in a FunctionTable, and
 * each subclass's call reads its arguments and the current context value. The field getters and
 * the formatting functions work in the LocalContext default time zone. Named zones live in the
 * context's zone map, which dateAddTimezone fills. dateSetDefaultTimezone and dateConvert look
 * zones up in that map, so a zone must be added before they can use it; dateConvert also accepts
 * the keyword "default". The static tables map lowercase three-letter month and weekday names to
 * Calendar constants for the daylight-saving rules.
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

/**
 * Date handling function definitions 
 */
public class DateFuncs {

    /**
     * Each built-in is pushed once. dateAddTimezone appears twice, as separate entries with
     * arities 2 and 11.
     */
    public static void init (FunctionTable funs) {
        funs.pushFunction(new FunDateFormat1());
        funs.pushFunction(new FunDateYear0 ());
        funs.pushFunction(new FunDateDayMonth0 ());
        funs.pushFunction(new FunDateDayWeek0 ());
        funs.pushFunction(new FunDateDayYear0 ());
        funs.pushFunction(new FunDateMonth0 ());
        funs.pushFunction(new FunDateHours0 ());
        funs.pushFunction(new FunDateMinutes0 ());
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
     * Keys are lowercase three-letter weekday names. "none" maps to 0, which getDaylight turns
     * into an exact day-of-month rule.
     */
    private static final Map<String,Integer> days;
    private static final Map<String,Integer> months;
    /**
     * Holds the JVM time zone IDs lowercased, so a lookup lowercases the ID before checking it.
     */
    private static final Set timeZoneIDs;
    
    static {
        timeZoneIDs = new HashSet();
        for (String s : TimeZone.getAvailableIDs()) { timeZoneIDs.add(s.toLowerCase()); }
        
        days = new HashMap();
        days.put("sun", Calendar.SUNDAY);
        days.put("mon", Calendar.MONDAY);
        days.put("tue", Calendar.TUESDAY);
        days.put("wed", Calendar.WEDNESDAY);
        days.put("thu", Calendar.THURSDAY);
        days.put("fri", Calendar.FRIDAY);
        days.put("sat", Calendar.SATURDAY);
        days.put("none", 0);

        months = new HashMap();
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
     * Arguments: 1 is the zone ID and 2 is the raw offset, which SimpleTimeZone takes in
     * milliseconds; the zone has no daylight saving. The zone is stored in the context map under
     * the ID as written, and the ID is returned.
     */
    static class FunDateAddTimezone2 extends BuiltInFunction {
        FunDateAddTimezone2() {
            super("dateAddTimezone", 2, T.STATIC);
        }
        @Override
        public Object call(LocalContext konto) {
            String id = getStringArg(1);
            // The id is lowercased for the lookup, so "Europe/Paris" and "europe/paris" both pass.
            if (!timeZoneIDs.contains(id.toLowerCase())) {
                throw new RuntimeException("Invalid time zone \""+id+"\"");
            }
            int offset = getIntegerArg(2);
            TimeZone tz = new SimpleTimeZone(offset, id);
            konto.getTimeZones().put(id, tz);        
            return id;
        }
    }

    /**
     * Arguments: 1 is the ID, 2 the raw offset, 3 to 6 the daylight start rule, 7 to 10 the end
     * rule and 11 the daylight saving amount. Both rules are read through getDaylight.
     */
    static class FunDateAddTimezone11 extends BuiltInFunction {
        FunDateAddTimezone11() {
            super("dateAddTimezone", 11, T.STATIC);
        }
        @Override
        public Object call(LocalContext konto) {
            String id = getStringArg(1);
            if (!timeZoneIDs.contains(id.toLowerCase())) {
                throw new RuntimeException("Invalid time zone \""+id+"\"");
            }
            int offset = getIntegerArg(2);
            int[] startdate = getDaylight(3);
            int[] enddate = getDaylight(7);
            int summeroffset = getIntegerArg(11);

            // The argument order follows SimpleTimeZone: raw offset, ID, start month, day, weekday
            // and time, end month, day, weekday and time, and daylight savings.
            TimeZone tz = new SimpleTimeZone(offset,id, startdate[0], startdate[1], startdate[2], startdate[3], enddate[0], enddate[1], enddate[2], enddate[3], summeroffset);
            konto.getTimeZones().put(id, tz);        
            return id;
        }
        
        /**
         * Reads four arguments from argoffset onward (month name, date or "last", weekday name,
         * time of day) and encodes them as SimpleTimeZone expects. "last" gives date -1 with a
         * positive weekday, meaning the last such weekday of the month. A number with a weekday
         * gives a negated weekday, meaning the first such weekday on or after that date. "none"
         * gives weekday 0, meaning exactly that date. Example: ("mar", "last", "sun", 7200000)
         * gives {2, -1, 1, 7200000}, and ("oct", 8, "sun", t) gives {9, 8, -1, t}.
         */
        private int[] getDaylight(int argoffset) {
            int[] values = new int[4];
            String month1 = getStringArg(0+argoffset);
            int month1num;
            try {
                // An unknown or wrongly cased name makes months.get return null, and unboxing that
                // into an int throws, which the catch turns into the error below.
                month1num = months.get(month1);
            } catch (Exception e) {
                throw new RuntimeException("Invalid daylight time starting month \""+month1+'"');
            }
            boolean isLast = false;
            Object date1  = getSingleArg(1+argoffset);
            int date1num;
            if (date1 instanceof String) {
                if (!date1.equals("last")) {
                    throw new RuntimeException("Invalid daylight time starting date \""+date1+'"');
                }
                date1num = -1;
                isLast = true;
            } else {
                if (date1 instanceof Integer) {
                    date1num = (Integer)date1;
                } else {
                    throw new RuntimeException("Invalid daylight time starting date \""+date1+'"');
                }
            }                
            String day = getStringArg(2+argoffset);
            // Weekday "none" requires a positive day of month, so "last" together with "none" is
            // rejected.
            if (day.equals("none") && date1num<0) {
                throw new RuntimeException("Day of month must be positive if day of week is  \"none\"");
            }
            int day1num;
            try {
                // An unknown weekday name fails in the same way as an unknown month, through
                // unboxing null.
                day1num = days.get(day);
                if (!isLast) {
                    day1num = -day1num;
                }
            } catch (Exception e) {
                throw new RuntimeException("Invalid daylight time starting month \""+month1+'"');
            }
            int time1num = getIntegerArg(3+argoffset);            
            values[0] = month1num;
            values[1] = date1num;
            values[2] = day1num;
            values[3] = time1num;
            return values;
        }
    }

    
    /**
     * Arguments: 1 is the source zone and 2 the target zone, each a key of the context map or
     * "default". Returns the context value as a String, rewritten from the source zone into the
     * target zone.
     */
    static class FunDateConvert2 extends BuiltInFunction {
        FunDateConvert2() {
            super("dateConvert", 2, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            String fsts = getStringArg(1);
            String snds = getStringArg(2);
            TimeZone tz1;
            if (fsts.equals("default")) {
                tz1 = konto.getDefaultTZ();
            } else {
                tz1 = konto.getTimeZones().get(fsts);
            }
            TimeZone tz2;
            if (snds.equals("default")) {
                tz2 = konto.getDefaultTZ();
            } else {
                tz2 = konto.getTimeZones().get(snds);
            }
            
            if (tz1==null) {
                throw new RuntimeException("Time zone \""+fsts+"\" not found");
            }
            if (tz2==null) {
                throw new RuntimeException("Time zone \""+snds+"\" not found");
            }
            Object oo = getCurrentValue();
            oo = ObjectContainer.getObject(oo);
            String[] format = new String[1];
            // format is a one-element array through which getNormalizedDate reports the pattern it
            // parsed with. The output reuses that pattern, so only the zone changes between input
            // and output.
            Date date = LocalContext.getNormalizedDate(oo.toString(), tz1, format);            
            DateFormat df = new SimpleDateFormat(format[0]);
            df.setTimeZone(tz2);
            String val = df.format(date);
            return val;
        }
    }

    
    /**
     * Argument 1 is a SimpleDateFormat pattern. The result is a collection holding the formatted
     * string of the context date.
     */
    static class FunDateFormat1 extends BuiltInFunction {
        FunDateFormat1() {
            super("dateFormat", 1, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            String form = getStringArg(1);
            Object oo = getCurrentValue();
            oo = ObjectContainer.getObject(oo);
            if (!(oo instanceof Date)) throw new RuntimeException("The context must be in a date value");            
            Date date = (Date) oo;
            // df formats in the context's default zone.
            DateFormat df = new SimpleDateFormat(form);
            df.setTimeZone(konto.getDefaultTZ());
            result.addAllTyped(df.format(date));
            return result;
        }
    }

    
    /**
     * Reads the current value directly, without the ObjectContainer unwrapping used by dateFormat,
     * and returns the day of month as a plain Integer rather than as a collection.
     */
    static class FunDateDayMonth0 extends BuiltInFunction {
        FunDateDayMonth0() {
            super("dateDayMonth", 0, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            Object oo = getCurrentValue();
            if (!(oo instanceof Date)) throw new RuntimeException("The context must be a date");
            Date date = (Date) oo;
            Calendar cal = new GregorianCalendar (konto.getDefaultTZ());
            cal.setTime(date);
            return cal.get(Calendar.DAY_OF_MONTH);
        }
    }

    
    static class FunDateDayWeek0  extends BuiltInFunction {
        FunDateDayWeek0 () {
            super("dateDayWeek", 0, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            Object oo = getCurrentValue();            
            if (!(oo instanceof Date)) throw new RuntimeException("A date not found in the context value");            
            Date date = (Date) oo;
            Calendar cal = new GregorianCalendar (konto.getDefaultTZ());
            cal.setTime(date);
            // Calendar numbers the days of the week from 1 for Sunday to 7 for Saturday.
            result.addAllTyped(cal.get(Calendar.DAY_OF_WEEK));
            return result;
        }
    }

    
    static class FunDateDayYear0  extends BuiltInFunction {
        FunDateDayYear0 () {
            super("dateDayYear", 0, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            Object oo = getCurrentValue();            
            if (!(oo instanceof Date)) throw new RuntimeException("A date not found in the context value");            
            Date date = (Date) oo;
            Calendar cal = new GregorianCalendar (konto.getDefaultTZ());
            cal.setTime(date);
            result.addAllTyped(cal.get(Calendar.DAY_OF_YEAR));
            return result;
        }
    }

    
    static class FunDateMonth0  extends BuiltInFunction {
        FunDateMonth0() {
            super("dateMonth", 0, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            Object oo = getCurrentValue();            
            if (!(oo instanceof Date)) throw new RuntimeException("A date not found in the context value");            
            Date date = (Date) oo;
            Calendar cal = new GregorianCalendar (konto.getDefaultTZ());
            cal.setTime(date);
            // Calendar.MONTH counts from 0, so the +1 gives 1 to 12; March is 2 + 1 = 3.
            result.addAllTyped(cal.get(Calendar.MONTH)+1);
            return result;
        }
    }

    
    static class FunDateYear0  extends BuiltInFunction {
        FunDateYear0() {
            super("dateYear", 0, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            Object oo = getCurrentValue();            
            if (!(oo instanceof Date)) throw new RuntimeException("A date not found in the context value");            
            Date date = (Date) oo;
            Calendar cal = new GregorianCalendar (konto.getDefaultTZ());
            cal.setTime(date);
            result.addAllTyped(cal.get(Calendar.YEAR));
            return result;
        }
    }

    
    static class FunDateHours0  extends BuiltInFunction {
        FunDateHours0() {
            super("dateHours", 0, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            Object oo = getCurrentValue();            
            if (!(oo instanceof Date)) throw new RuntimeException("A date not found in the context value");            
            Date date = (Date) oo;
            Calendar cal = new GregorianCalendar ();
            // The zone is set before setTime, so the hour follows the context's default zone.
            cal.setTimeZone(konto.getDefaultTZ());
            cal.setTime(date);
            // HOUR_OF_DAY is the 24-hour value, from 0 to 23.
            result.addAllTyped(cal.get(Calendar.HOUR_OF_DAY));
            return result;
        }
    }

    
    static class FunDateMinutes0  extends BuiltInFunction {
        FunDateMinutes0() {
            super("dateMinutes", 0, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            Object oo = getCurrentValue();            
            if (!(oo instanceof Date)) throw new RuntimeException("A date not found in the context value");
            Date date = (Date) oo;
            Calendar cal = new GregorianCalendar (konto.getDefaultTZ());
            cal.setTime(date);
            result.addAllTyped(cal.get(Calendar.MINUTE));
            return result;
        }
    }

    
    static class FunDateSeconds0  extends BuiltInFunction {
        FunDateSeconds0() {
            super("dateSeconds", 0, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            Object oo = getCurrentValue();            
            if (!(oo instanceof Date)) throw new RuntimeException("A date not found as the context value");            
            Date date = (Date) oo;
            Calendar cal = new GregorianCalendar (konto.getDefaultTZ());
            cal.setTime(date);
            result.addAllTyped(cal.get(Calendar.SECOND));
            return result;
        }
    }


    /**
     * Acts as a filter. The result holds the context date when it is strictly later than argument
     * 1 and is empty otherwise, including when the two dates are equal.
     */
    static class FunAfter1  extends BuiltInFunction {
        FunAfter1() {
            super("dateAfter", 1, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            Date snd = getDateArg(1);
            Object oo = getCurrentValue();
            oo = ObjectContainer.getObject(oo);
            if (!(oo instanceof Date)) throw new RuntimeException("The 1st argument must be a date");
            Date fst = (Date) oo;
            if (snd ==null ) throw new RuntimeException("The argument must be a date");
            if (fst.after(snd)) result.addAllTyped(oo);
            return result;
        }
    }
    
    /**
     * Mirrors dateAfter: the context date is kept only when it is strictly earlier than argument
     * 1.
     */
    static class FunBefore1  extends BuiltInFunction {
        FunBefore1() {
            super("dateBefore", 1, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection result = OntCC.newCol();
            Date snd = getDateArg(1);
            Object oo = getCurrentValue();
            oo = ObjectContainer.getObject(oo);
            if (!(oo instanceof Date)) throw new RuntimeException("The 1st argument must be a date");
            Date fst = (Date) oo;
            if (snd ==null ) throw new RuntimeException("The argument must be a date");
            if (fst.before(snd)) result.addAllTyped(oo);
            return result;
        }
    }
    
    /**
     * Argument 1 must already be a key of the context zone map, for example one added by
     * dateAddTimezone. From then on the field getters and dateFormat use this zone. Returns the
     * ID.
     */
    static class FunDateSetDefaultTimezone1  extends BuiltInFunction {
        FunDateSetDefaultTimezone1() {
            super("dateSetDefaultTimezone", 1, T.STATIC);
        }
        @Override
        public Object call(LocalContext konto) {
            String tzstr = getStringArg(1);
            TimeZone tz  = konto.getTimeZones().get(tzstr);
            if (tz==null) {
                throw new RuntimeException("Time zone with ID \""+tzstr+"\" not defined");
            }
            konto.setDefaultTZ(tz);
            return tzstr;
        }
    }
    
    static class FunDateTimezones0 extends BuiltInFunction {
        FunDateTimezones0() {
            super("dateTimezones", 0, T.STATIC);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection sc = OntCC.newCol();
            // Lists the IDs in their original case; dateAddTimezone accepts them in any case.
            for (String z : TimeZone.getAvailableIDs()) {
                sc.addAllTyped(z);
            }
            return sc;
        }
    }
    
    /**
     * Lists the keys of the context zone map, which are the IDs that dateSetDefaultTimezone and
     * dateConvert accept.
     */
    static class FunDateDefinedTimezones0 extends BuiltInFunction {
        FunDateDefinedTimezones0() {
            super("dateDefinedTimezones", 0, T.STATIC);
        }
        @Override
        public Object call(LocalContext konto) {
            OntCollection sc = OntCC.newCol();
            for (String z : konto.getTimeZones().keySet()) {
                sc.addAllTyped(z);
            }
            return sc;
        }
    }
    
    
    /**
     * Ignores the context value and returns the current time as a Date on each call.
     */
    static class FunDate0  extends BuiltInFunction {
        FunDate0() {
            super("date", 0, T.ELEMENT_WISE);
        }
        @Override
        public Object call(LocalContext lc) {
            return new Date();
        }
    }

}
