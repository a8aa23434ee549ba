/*
 * Stand-in for the host platform's application info, sent to the web client when it starts.
 */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Who is signed in and which permissions that user holds globally.
 */
public class ApplicationInfo implements IsSerializable {

    private String userName;
    private List<String> permissions = new ArrayList<String>();

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Permission ids.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
