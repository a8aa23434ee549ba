package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the server DTOs that managers and services hand out. The group list is never null: a
 * server in no group has an empty list.
 */
public abstract class AbstractServer implements IsSerializable {

    private String id;
    private String name;
    private List<ServerGroup> groups = new ArrayList<ServerGroup>();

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

    public List<ServerGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ServerGroup> groups) {
        this.groups = groups == null ? new ArrayList<ServerGroup>() : groups;
    }
}
