/*
 * Turns a log-type alert definition into one watch of type "canned.alert.type.log". The watch's
 * plain SLA carries the definition's name, description and severity plus its "filesExpression" and
 * "regex" properties.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.Transformer;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;

import java.util.Collections;
import java.util.List;

public class LogAlertTransformer implements Transformer<AlertDefinition, SLA> {

    public List<WatchInfo<SLA>> transform(AlertDefinition def) {
        // Rejects any definition whose type is not the LOG id, using the offending type as the
        // message. A null type is rejected too, because equals is called on the constant's id.
        if (!AlertDefinitionTypes.LOG.getId().equals(def.getType())) {
            throw new IllegalArgumentException(def.getType());
        }

        final SLA sla = new SLA();
        sla.setDescription(def.getDescription());
        sla.setId(def.getName());
        sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
        // Only these two keys are copied, so other definition properties never reach the agent.
        sla.setProperty("filesExpression", def.getProperties().get("filesExpression"));
        sla.setProperty("regex", def.getProperties().get("regex"));
        final WatchInfo<SLA> watch = new WatchInfo<SLA>("canned.alert.type.log");
        watch.setSLA(sla);
        return Collections.singletonList(watch);
    }
}
