package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

/**
 * What a notification does with a raised alert, e.g. send a mail or an SNMP trap. initialize runs
 * once before the first doAction, destroy when the listener is removed.
 */
public interface AlertAction {

    void initialize() throws Exception;

    void doAction(RaisedAlert alert) throws Exception;

    void destroy() throws Exception;

}
