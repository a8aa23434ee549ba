/*
 * Registers, in initialize, the transformers and the list of alert definition types this console
 * offers. Four agent-side types each get their own definition transformer and share one
 * AbstractAlertInfoTransformer for what agents report; the three console-only types get neither
 * and are only listed.
 */
package com.garletia.console.alert;

import com.garletia.common.agent.sla.SLA;
import com.garletia.console.alert.canned.AbstractAlertInfoTransformer;
import com.garletia.console.alert.canned.JmxAttributeAlertTransformer;
import com.garletia.console.alert.canned.LogAlertTransformer;
import com.garletia.console.alert.canned.LowMemoryAlertTransformer;
import com.garletia.console.alert.canned.StatsAlertTransformer;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * The console's alert manager. Agent-side definitions (log, statistic, JMX attribute, low memory)
 * become watches through the canned transformers; URL health and server up/down are console-only
 * and checked by the console itself.
 */
public class AlertManagerImpl extends AbstractAlertManagerImpl<SLA> {

    public void initialize() throws Exception {
        // Each transformer is keyed by the type id that AlertDefinition.type holds.
        registerAlertTransformer(AlertDefinitionTypes.LOG.getId(), new LogAlertTransformer());
        registerAlertTransformer(AlertDefinitionTypes.STATS.getId(), new StatsAlertTransformer());
        registerAlertTransformer(AlertDefinitionTypes.JMX_ATTRIBUTE.getId(), new JmxAttributeAlertTransformer());
        registerAlertTransformer(AlertDefinitionTypes.LOW_MEMORY.getId(), new LowMemoryAlertTransformer());

        // keyed by the watch types the transformers above hand to the agent
        AbstractAlertInfoTransformer alertInfoTransformer = new AbstractAlertInfoTransformer();
        // One instance is shared by all four types, so any state it held would be seen across
        // types.
        registerAlertInfoTransformer(AlertDefinitionTypes.LOG.getId(), alertInfoTransformer);
        registerAlertInfoTransformer(AlertDefinitionTypes.STATS.getId(), alertInfoTransformer);
        registerAlertInfoTransformer(AlertDefinitionTypes.JMX_ATTRIBUTE.getId(), alertInfoTransformer);
        registerAlertInfoTransformer(AlertDefinitionTypes.LOW_MEMORY.getId(), alertInfoTransformer);

        // Listed in this order; only the last three are marked console-only, so only the first
        // four may be sent to an agent as watches.
        List<AlertDefinitionType> types = new ArrayList<AlertDefinitionType>();
        types.add(new AlertDefinitionType(AlertDefinitionTypes.LOG.getId(), "Log", false));
        types.add(new AlertDefinitionType(AlertDefinitionTypes.STATS.getId(), "Statistic", false));
        types.add(new AlertDefinitionType(AlertDefinitionTypes.JMX_ATTRIBUTE.getId(), "JMX Attribute", false));
        types.add(new AlertDefinitionType(AlertDefinitionTypes.LOW_MEMORY.getId(), "Low Memory", false));
        types.add(new AlertDefinitionType(AlertDefinitionTypes.URL_HEALTH.getId(), "URL Health", true));
        types.add(new AlertDefinitionType(AlertDefinitionTypes.SERVER_UP.getId(), "Server Up", true));
        types.add(new AlertDefinitionType(AlertDefinitionTypes.SERVER_DOWN.getId(), "Server Down", true));
        // Called last, after every transformer is registered, with the full list of seven types.
        setAlertDefinitionTypes(types);
    }
}
