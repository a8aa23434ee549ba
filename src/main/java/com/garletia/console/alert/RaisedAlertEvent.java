package com.garletia.console.alert;

/**
 * Fired when a new raised alert has been saved. Alert listeners send notifications from it.
 */
public class RaisedAlertEvent {

    private final RaisedAlert raisedAlert;

    public RaisedAlertEvent(RaisedAlert raisedAlert) {
        this.raisedAlert = raisedAlert;
    }

    public RaisedAlert getRaisedAlert() {
        return raisedAlert;
    }

    /**
     * The id of the server the alert was raised for, null for alerts without one.
     */
    public String getServerId() {
        return raisedAlert.getServerId();
    }
}
