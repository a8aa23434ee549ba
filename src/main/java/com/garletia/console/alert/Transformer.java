package com.garletia.console.alert;

import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;

import java.util.List;

/**
 * Turns a definition (e.g. an AlertDefinition) into the agent watches that implement it. One
 * transformer is registered per AlertDefinitionType id.
 */
public interface Transformer<D, S extends SLA> {

    List<WatchInfo<S>> transform(D definition);

}
