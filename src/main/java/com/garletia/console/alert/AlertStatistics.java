/*
 * Plain serializable counter bean that AlertPortletInfo carries to the alert portlet; it only
 * stores what the setters are given and computes nothing.
 */
package com.garletia.console.alert;

import java.io.Serializable;

/**
 * Counts of raised alerts for the alert portlet: all, critical, fatal and unread.
 */
public class AlertStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each count is a long starting at 0 and set on its own, so no setter checks the sign or keeps
     * total consistent with the other three.
     */
    private long total;
    private long critical;
    private long fatal;
    private long unread;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getCritical() {
        return critical;
    }

    public void setCritical(long critical) {
        this.critical = critical;
    }

    public long getFatal() {
        return fatal;
    }

    public void setFatal(long fatal) {
        this.fatal = fatal;
    }

    public long getUnread() {
        return unread;
    }

    public void setUnread(long unread) {
        this.unread = unread;
    }
}
