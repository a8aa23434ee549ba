/*
 * Stores string settings as JCR properties through a JcrTemplate, with one node per Category under
 * a settings node at the repository root. getNode fetches both nodes or creates them on demand,
 * and writes save the session right after setting the value.
 */
package com.garletia.common.client;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.ee.common.rpc.SettingsService;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

public class SettingsServiceImpl implements SettingsService {

    private JcrTemplate jcrTemplate;

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties(final Category category) {
        return (Map<String, String>) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws RepositoryException {
                Map<String, String> properties = new HashMap<String, String>();
                for (PropertyIterator it = getNode(session, category).getProperties(); it.hasNext();) {
                    Property property = it.nextProperty();
                    // Names starting with jcr: belong to the repository itself and are left out of
                    // the map.
                    if (!property.getName().startsWith("jcr:")) {
                        properties.put(property.getName(), property.getString());
                    }
                }
                return properties;
            }
        });
    }

    @Override
    public String getProperty(final Category category,
                              final String property) {
        // Reads the whole category and picks one entry, so a missing property gives null.
        return getProperties(category).get(property);
    }

    @Override
    public void setProperty(final Category category,
                            final String property,
                            final String value) {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws RepositoryException {
                getNode(session, category).setProperty(property, value);
                session.save();
                return null;
            }
        });
    }

    private Node getNode(final Session session, final Category category) throws RepositoryException {
        // The category's enum name becomes the child node name under settings.
        return JcrUtil.getOrCreate(JcrUtil.getOrCreate(session.getRootNode(), "settings"), category.name());
    }

    /**
     * Must be set before any other method is called.
     */
    public void setJcrTemplate(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }
}
