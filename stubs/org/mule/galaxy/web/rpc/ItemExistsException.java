/*
 * Stand-in for the host platform's RPC exception for a duplicate item.
 */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Tells the GWT client that an item with the same name already exists.
 */
public class ItemExistsException extends Exception implements IsSerializable {

    public ItemExistsException() {
    }
}
