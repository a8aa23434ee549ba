/*
 * Serializable server-group value whose identity is its id while its order is its name; it can
 * hold child groups, so groups may nest, and it serves as a map key in GroupConsolePermissions.
 */
package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

/**
 * A group of servers. Groups sort by name and are equal when their ids are. serverCount is only
 * filled in when counts were asked for.
 */
public class ServerGroup implements IsSerializable, Comparable<ServerGroup> {

    private String id;
    private String name;
    private int serverCount;
    private List<ServerGroup> children;

    public ServerGroup() {
    }

    public ServerGroup(String id, String name) {
        this.id = id;
        this.name = name;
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

    public int getServerCount() {
        return serverCount;
    }

    public void setServerCount(int serverCount) {
        this.serverCount = serverCount;
    }

    public List<ServerGroup> getChildren() {
        return children;
    }

    public void setChildren(List<ServerGroup> children) {
        this.children = children;
    }

    public int compareTo(ServerGroup other) {
        // Compares names only, so two groups with different ids but one name compare as 0; a null
        // name on either side throws NullPointerException.
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ServerGroup)) {
            return false;
        }
        String otherId = ((ServerGroup) object).id;
        // Null-safe id comparison: two groups with null ids are equal, and a subclass instance can
        // equal a ServerGroup with the same id.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
