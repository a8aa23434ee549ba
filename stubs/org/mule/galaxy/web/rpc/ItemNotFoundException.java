/*
 * Stand-in for the host platform's RPC exception for a missing item.
 */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Tells the GWT client that the item it asked for does not exist.
 */
public class ItemNotFoundException extends Exception implements IsSerializable {

    public ItemNotFoundException() {
    }
}
