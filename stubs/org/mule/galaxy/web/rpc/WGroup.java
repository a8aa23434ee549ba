/*
 * Stand-in for the host platform's user group as sent to the web client.
 */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A user group for the web client. A group the client creates has no id yet.
 */
public class WGroup implements IsSerializable {

    private String id;
    private String name;
    private String description;

    /**
     * For GWT serialization.
     */
    public WGroup() {
    }

    public WGroup(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
