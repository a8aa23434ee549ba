/*
 * Stand-in for the host platform's permission as sent to the web client.
 */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A permission for the web client. Its name is the permission's id, which is what grants are made
 * with; the description is the text shown.
 */
public class WPermission implements IsSerializable {

    private String name;
    private String description;

    /**
     * For GWT serialization.
     */
    public WPermission() {
    }

    public WPermission(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
