/*
 * Turns a stats-type alert definition into one "canned.alert.type.stats" watch. The watch's
 * threshold SLA is set to fire once and carries the definition's name, description, severity, the
 * "statName" property and a threshold from "statThreshold". An optional numeric "period.ms"
 * property sets the polling period.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.Transformer;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.MapUtils;

public class StatsAlertTransformer implements Transformer<AlertDefinition, SLA> {

    public List<WatchInfo<SLA>> transform(AlertDefinition def) {
        // Any type other than the STATS id, null included, is rejected with the type as the
        // message.
        if (!AlertDefinitionTypes.STATS.getId().equals(def.getType())) {
            throw new IllegalArgumentException(def.getType());
        }

        // The SLA is a ThresholdSLA even though the watch is typed with plain SLA, so the
        // threshold and fire-once settings travel with it.
        final ThresholdSLA sla = new ThresholdSLA();
        sla.setDescription(def.getDescription());
        sla.setId(def.getName());
        sla.setFireOnce(true);
        // The raw string is passed through unparsed, unlike the integer parsing done for
        // low-memory alerts.
        sla.setThreshold(def.getProperties().get("statThreshold"));
        sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
        sla.setProperty("statName", def.getProperties().get("statName"));
        final WatchInfo<SLA> watch = new WatchInfo<SLA>("canned.alert.type.stats");
        watch.setSLA(sla);

        //set the custom period if defined
        final Long periodMs = MapUtils.getLong(def.getProperties(), "period.ms", null);
        if (periodMs != null) {
            watch.setPeriodMs(periodMs);
        }

        return Collections.singletonList(watch);
    }
}
