/*
 * Stand-in for the host platform's registry item.
 */
package org.mule.galaxy;

import java.util.List;

import org.mule.galaxy.policy.PolicyException;

/**
 * An entry of the registry (a workspace, a server, ...) at a path such as
 * "/Provisioning/Servers/server1". Properties are read and set on this object and written by
 * {@link Registry#save(Item)}.
 */
public interface Item {

    /**
     * The item's id; it is also the repository identifier of its node, so a REFERENCE property can
     * point at it.
     */
    String getId();

    String getName();

    /**
     * A String, Long, Double, Boolean or Calendar; a List of those or, for a property set to
     * TreeItems, a List of TreeItems; a Map of Strings; or null when the property is not set.
     */
    Object getProperty(String name);

    /**
     * A null value removes the property when the item is saved.
     */
    void setProperty(String name, Object value);

    /**
     * The items directly below this one.
     */
    List<Item> getItems() throws RegistryException;

    /**
     * Deletes the item and everything below it.
     */
    void delete() throws RegistryException, PolicyException;
}
