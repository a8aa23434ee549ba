/*
 * Turns an alert definition into one "canned.alert.type.lowMemory" watch. Its threshold SLA
 * carries the definition's name, description and severity, a threshold read from
 * "usage.ratio.percent", and the "memory.pool" property. Unlike the log and stats transformers,
 * the definition's type is not checked.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.Transformer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class LowMemoryAlertTransformer implements Transformer<AlertDefinition, ThresholdSLA> {

    public List<WatchInfo<ThresholdSLA>> transform(AlertDefinition def) {
        final Map<String, String> props = def.getProperties();
        final ThresholdSLA sla = new ThresholdSLA();
        sla.setDescription(def.getDescription());
        sla.setId(def.getName());
        sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
        // A missing or non-numeric "usage.ratio.percent" gives null, so the threshold is set to
        // null instead of failing here. For example, "85" becomes 85.
        final Integer threshold = MapUtils.getInteger(props, "usage.ratio.percent", null);
        sla.setThreshold(threshold);
        sla.setProperty("memory.pool", MapUtils.getString(props, "memory.pool"));
        final WatchInfo<ThresholdSLA> watch = new WatchInfo<ThresholdSLA>("canned.alert.type.lowMemory");
        watch.setSLA(sla);
        return Collections.singletonList(watch);
    }
}
