package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.Serializable;

/**
 * What the alert portlet shows, fetched in one round trip: the statistics box and a page of
 * raised alerts.
 */
public class AlertPortletInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private AlertStatistics statistics;
    private PagingLoadResult<RaisedAlert> alerts;

    /**
     * For RPC serialization.
     */
    public AlertPortletInfo() {
    }

    public AlertPortletInfo(AlertStatistics statistics, PagingLoadResult<RaisedAlert> alerts) {
        this.statistics = statistics;
        this.alerts = alerts;
    }

    public AlertStatistics getStatistics() {
        return statistics;
    }

    public PagingLoadResult<RaisedAlert> getAlerts() {
        return alerts;
    }
}
