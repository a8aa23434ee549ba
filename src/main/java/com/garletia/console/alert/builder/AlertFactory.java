package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

/**
 * Builds one part of an action's output (a subject, a trap value, a target) from a raised alert.
 */
public interface AlertFactory<T> {

    T build(RaisedAlert alert);

}
