/*
 * Converts an agent-side AlertInfo into a console RaisedAlert for the given server. Timestamp and
 * source come from the alert itself, while name, description and severity come from its SLA.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.console.alert.AlertInfoTransformer;
import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.alert.RaisedAlert;

public class AbstractAlertInfoTransformer implements AlertInfoTransformer<AlertInfo, RaisedAlert> {

    @Override
    public RaisedAlert transform(final String serverId, final AlertInfo alertInfo) {
        final RaisedAlert raisedAlert = new RaisedAlert();
        raisedAlert.setServerId(serverId);
        raisedAlert.setTimestamp(alertInfo.getTimestamp());
        raisedAlert.setDescription(alertInfo.getSla().getDescription());
        raisedAlert.setName(alertInfo.getSla().getId());
        raisedAlert.setSource(alertInfo.getSource());
        // Severity crosses between the two enums by constant name, so valueOf throws
        // IllegalArgumentException for an agent severity with no same-named AlertSeverity.
        raisedAlert.setSeverity(AlertSeverity.valueOf(alertInfo.getSla().getSeverity().toString()));
        return raisedAlert;
    }
}
