package com.garletia.console.alert;

/**
 * Turns what an agent reported (e.g. an AlertInfo) into what the console stores (e.g. a
 * RaisedAlert). One transformer is registered per agent alert type.
 */
public interface AlertInfoTransformer<A, R> {

    R transform(String serverId, A info);

}
