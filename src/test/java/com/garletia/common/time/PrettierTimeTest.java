package com.garletia.common.time;

import static org.junit.Assert.assertEquals;

import com.ocpsoft.pretty.time.PrettyTime;
import com.ocpsoft.pretty.time.TimeUnit;
import com.ocpsoft.pretty.time.units.JustNow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class PrettierTimeTest {

    @Test
    public void underAMinuteIsJustNowAndOlderIsWordedByTheLibrary() {
        Date now = new Date();
        PrettierTime time = new PrettierTime();
        time.setReference(now);
        PrettyTime library = new PrettyTime(now);
        // under a minute: the library's "just now" wording
        assertEquals(library.format(new Date(now.getTime() - 1000)), time.format(new Date(now.getTime() - 59000)));

        // the library says "just now" up to five minutes; without that unit it words the rest
        List<TimeUnit> units = new ArrayList<TimeUnit>(library.getUnits());
        units.removeIf(unit -> unit instanceof JustNow);
        library.setUnits(units);
        for (long seconds : new long[] {61, 3 * 60, 2 * 3600}) {
            Date then = new Date(now.getTime() - seconds * 1000);
            assertEquals(library.format(then), time.format(then));
        }
    }
}
