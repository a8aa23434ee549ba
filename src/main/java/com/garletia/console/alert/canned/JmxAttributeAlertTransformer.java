/*
 * Builds a single threshold watch from a console alert definition. The watch type is the
 * definition's own type. The SLA takes the definition's name, description and severity, the
 * properties chosen by the overridable configureSLA hook, and its threshold from the
 * "jmx.threshold" property. An optional "period.ms" property sets the polling period.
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

public class JmxAttributeAlertTransformer implements Transformer<AlertDefinition, ThresholdSLA> {

    public List<WatchInfo<ThresholdSLA>> transform(AlertDefinition def) {
        final Map<String, String> props = def.getProperties();
        final ThresholdSLA sla = new ThresholdSLA();
        sla.setDescription(def.getDescription());
        sla.setId(def.getName());
        sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
        configureSLA(props, sla);
        // Runs after configureSLA, so this threshold is set even if a subclass copies no
        // properties.
        sla.setThreshold(props.get("jmx.threshold"));
        sla.setFireOnce(true);

        final WatchInfo<ThresholdSLA> watch = new WatchInfo<ThresholdSLA>(def.getType());
        watch.setSLA(sla);

        //set the custom period if defined
        final Long periodMs = MapUtils.getLong(props, "period.ms", null);
        if (periodMs != null) {
            watch.setPeriodMs(periodMs);
        }

        return Collections.singletonList(watch);
    }

    /**
     * The default copies every definition property into the SLA, including "jmx.threshold" and
     * "period.ms". Subclasses can override this to copy only selected keys.
     */
    protected void configureSLA(final Map<String, String> props, final ThresholdSLA sla) {
        sla.getProperties().putAll(props);
    }
}
