package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

/**
 * Decides whether a raised alert reaches a listener's action.
 */
public interface AlertFilter {

    boolean processAlert(RaisedAlert alert);

}
