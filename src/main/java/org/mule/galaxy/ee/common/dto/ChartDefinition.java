package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * A chart a user placed on a server page or on a dashboard portlet (portletId). It is stored field
 * by field; the destination is stored as a child, so queries reach its id as
 * serverTypeDestination/@id. lastData carries the latest value of the metric to the client.
 */
public class ChartDefinition implements IsSerializable, Cloneable {

    /**
     * The unit of the chart's values, which picks the axis format.
     */
    public enum Unit {
        BYTES,
        PERCENTAGE,
        TIME
    }

    private String id;
    private String name;
    private String userId;
    private String portletId;
    private String type;
    private String metric;
    private Unit unit;
    private Map<String, String> configuration = new HashMap<String, String>();
    private ServerTypeDestination serverTypeDestination = new ServerTypeDestination();
    private Long lastData;

    public ChartDefinition() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPortletId() {
        return portletId;
    }

    public void setPortletId(String portletId) {
        this.portletId = portletId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    public ServerTypeDestination getServerTypeDestination() {
        return serverTypeDestination;
    }

    public void setServerTypeDestination(ServerTypeDestination serverTypeDestination) {
        this.serverTypeDestination = serverTypeDestination;
    }

    public Long getLastData() {
        return lastData;
    }

    public void setLastData(Long lastData) {
        this.lastData = lastData;
    }

    /**
     * The copy gets its own destination and configuration, so changing them leaves this
     * definition as it was.
     */
    @Override
    public Object clone() {
        ChartDefinition copy;
        try {
            copy = (ChartDefinition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        if (serverTypeDestination != null) {
            ServerTypeDestination destination = new ServerTypeDestination();
            destination.setId(serverTypeDestination.getId());
            destination.setName(serverTypeDestination.getName());
            destination.setGroup(serverTypeDestination.isGroup());
            copy.setServerTypeDestination(destination);
        }
        if (configuration != null) {
            copy.setConfiguration(new HashMap<String, String>(configuration));
        }
        return copy;
    }
}
