/*
 * Wraps a PrettyTime instance whose JustNow unit is widened at construction, then forwards every
 * formatting, duration, reference and unit call to it unchanged. The constructor's change applies
 * only to the JustNow in the default unit list, so units handed to setUnits keep whatever limits
 * they were given.
 */
package com.garletia.common.time;

import com.ocpsoft.pretty.time.Duration;
import com.ocpsoft.pretty.time.PrettyTime;
import com.ocpsoft.pretty.time.TimeUnit;
import com.ocpsoft.pretty.time.units.JustNow;

import java.util.Date;
import java.util.List;

public class PrettierTime {

    private PrettyTime delegate;

    public PrettierTime() {
        delegate = new PrettyTime();
        // Only the first JustNow in the default list is changed; if there is none, the delegate
        // keeps its defaults.
        for (TimeUnit unit : delegate.getUnits()) {
            if (unit instanceof JustNow) {
                JustNow justNow = (JustNow) unit;
                // extend the "right now" to one minute
                justNow.setMaxQuantity(60 * 1000);
                break;
            }
        }
    }

    public Duration approximateDuration(Date then) {
        return delegate.approximateDuration(then);
    }

    public List<Duration> calculatePreciseDuration(Date then) {
        return delegate.calculatePreciseDuration(then);
    }

    public String format(Duration duration) {
        return delegate.format(duration);
    }

    public String format(Date then) {
        return delegate.format(then);
    }

    public Date getReference() {
        return delegate.getReference();
    }

    public List<TimeUnit> getUnits() {
        return delegate.getUnits();
    }

    public void setReference(Date timestamp) {
        delegate.setReference(timestamp);
    }

    public void setUnits(List<TimeUnit> units) {
        delegate.setUnits(units);
    }

    public void setUnits(TimeUnit... units) {
        delegate.setUnits(units);
    }
}
