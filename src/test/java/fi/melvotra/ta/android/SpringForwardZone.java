package fi.melvotra.ta.android;

import org.joda.time.DateTimeZone;
import org.junit.rules.ExternalResource;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * For a test that calls set(): a time zone whose clocks went forward an hour at 01:00 UTC on the
 * day before today's UTC date, so on any date a daylight-saving change lies within the last two
 * days. Java's zone is UTC before the change and UTC+1 after it; Joda-Time's is UTC+1, so both
 * agree on today's date. Both are put back after the test.
 */
public class SpringForwardZone extends ExternalResource {

    private TimeZone javaZone;
    private DateTimeZone jodaZone;

    public void set() {
        javaZone = TimeZone.getDefault();
        jodaZone = DateTimeZone.getDefault();
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.add(Calendar.DATE, -1);
        // Named as "the n-th weekday of the month", which 29 February can be; back on the first of
        // the month six months on.
        TimeZone.setDefault(new SimpleTimeZone(0, "SpringForward", start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_WEEK_IN_MONTH), start.get(Calendar.DAY_OF_WEEK), 3600000,
                (start.get(Calendar.MONTH) + 6) % 12, 1, 0, 3600000));
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(1));
    }

    @Override
    protected void after() {
        if (javaZone != null) {
            TimeZone.setDefault(javaZone);
            DateTimeZone.setDefault(jodaZone);
        }
    }
}
