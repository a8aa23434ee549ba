/*
 * Stand-in for the host platform's registry item: an item read from the repository.
 */
package org.mule.galaxy.impl.registry;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.Item;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.policy.PolicyException;

/**
 * An item as it was read, with its properties; {@link JcrRegistry#save(Item)} writes them back.
 */
public class JcrItem implements Item {

    private final JcrRegistry registry;
    private final String id;
    private final String name;
    private final Map<String, Object> properties;

    JcrItem(JcrRegistry registry, String id, String name, Map<String, Object> properties) {
        this.registry = registry;
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /**
     * Every property set or read, null for one to remove.
     */
    Map<String, Object> getProperties() {
        return properties;
    }

    public List<Item> getItems() throws RegistryException {
        return registry.getItems(this);
    }

    public void delete() throws RegistryException, PolicyException {
        registry.delete(this);
    }

}
