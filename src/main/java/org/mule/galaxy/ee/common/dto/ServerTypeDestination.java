package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Where a chart takes its data from: one server, or a server group when isGroup() is true. The id
 * "all" stands for every server.
 */
public class ServerTypeDestination implements IsSerializable {

    private String id;
    private String name;
    private boolean group;

    public ServerTypeDestination() {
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

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
