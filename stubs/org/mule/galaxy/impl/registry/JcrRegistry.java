/*
 * Stand-in for the host platform's registry: items kept as nodes of the repository.
 */
package org.mule.galaxy.impl.registry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.InvalidQueryException;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.ISO9075;
import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.query.OpRestriction;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * The item at path "/a/b" is the node "/registry/a/b" of type galaxy:item, which is referenceable;
 * its id is the node's identifier. Item properties are node properties: a list is a multi-valued
 * property, whose TreeItems are kept as weak references to their nodes (so
 * {@code @server.groups = 'groupId'} finds the items of a group), and a map is a child node.
 * A search restriction on "name" applies to the item's name; search results are sorted by name.
 */
public class JcrRegistry implements Registry {

    private static final String ROOT = "registry";
    private static final String ITEM_TYPE = "galaxy:item";

    private SessionFactory sessionFactory;
    private TreeItemDao treeItemDao;

    public Item getItemById(final String id) throws NotFoundException, RegistryException {
        Item item = (Item) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = findNode(session, id);
                return node != null ? build(node) : null;
            }
        });
        if (item == null) {
            throw new NotFoundException(id);
        }
        return item;
    }

    public Item getItemByPath(final String path) throws NotFoundException, RegistryException {
        Item item = (Item) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = getRoot(session);
                for (String name : names(path)) {
                    if (!node.hasNode(name)) {
                        return null;
                    }
                    node = node.getNode(name);
                }
                return build(node);
            }
        });
        if (item == null) {
            throw new NotFoundException(path);
        }
        return item;
    }

    public Item newItem(final String parentPath, final String name) throws DuplicateItemException, RegistryException {
        Item item = (Item) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node parent = getRoot(session);
                for (String parentName : names(parentPath)) {
                    parent = parent.hasNode(parentName)
                        ? parent.getNode(parentName) : parent.addNode(parentName, ITEM_TYPE);
                }
                if (parent.hasNode(Text.escapeIllegalJcrChars(name))) {
                    return null;
                }
                Node node = parent.addNode(Text.escapeIllegalJcrChars(name), ITEM_TYPE);
                session.save();
                return build(node);
            }
        });
        if (item == null) {
            throw new DuplicateItemException(parentPath + "/" + name);
        }
        return item;
    }

    public SearchResults search(final Query query) throws RegistryException, QueryException {
        final StringBuilder xpath = new StringBuilder("/jcr:root/").append(ROOT);
        for (String name : names(query.getFromPath())) {
            xpath.append("/").append(ISO9075.encode(name));
        }
        xpath.append("/element(*, ").append(ITEM_TYPE).append(")");

        List<String> predicates = new ArrayList<String>();
        for (OpRestriction restriction : query.getRestrictions()) {
            String property = restriction.getProperty();
            if (property.endsWith(".id")) {
                property = property.substring(0, property.length() - ".id".length());
            }
            String attribute = "name".equals(property)
                ? "fn:name()" : "@" + ISO9075.encode(Text.escapeIllegalJcrChars(property));

            if (restriction.getOperator() == OpRestriction.Operator.IN) {
                Collection<?> values = (Collection<?>) restriction.getValue();
                if (values.isEmpty()) {
                    return new SearchResults(new ArrayList<Item>(), 0);
                }
                List<String> alternatives = new ArrayList<String>();
                for (Object value : values) {
                    alternatives.add(attribute + " = " + literal(value.toString()));
                }
                predicates.add("(" + StringUtils.join(alternatives, " or ") + ")");
            } else {
                String text = restriction.getValue().toString()
                    .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                predicates.add("jcr:like(" + attribute + ", " + literal("%" + text + "%") + ")");
            }
        }
        if (!predicates.isEmpty()) {
            xpath.append("[").append(StringUtils.join(predicates, " and ")).append("]");
        }

        return (SearchResults) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<Node> nodes = new ArrayList<Node>();
                NodeIterator itr = session.getWorkspace().getQueryManager()
                    .createQuery(xpath.toString(), javax.jcr.query.Query.XPATH).execute().getNodes();
                while (itr.hasNext()) {
                    nodes.add(itr.nextNode());
                }
                sortByName(nodes);

                int start = query.getStart();
                int end = query.getMaxResults() < 0
                    ? nodes.size() : Math.min(nodes.size(), start + query.getMaxResults());
                List<Item> items = new ArrayList<Item>();
                for (int i = start; i < end; i++) {
                    items.add(build(nodes.get(i)));
                }
                return new SearchResults(items, nodes.size());
            }
        });
    }

    public void save(final Item item) throws RegistryException {
        execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = session.getNodeByIdentifier(item.getId());
                for (Map.Entry<String, Object> property : ((JcrItem) item).getProperties().entrySet()) {
                    writeProperty(node, Text.escapeIllegalJcrChars(property.getKey()), property.getValue());
                }
                session.save();
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    List<Item> getItems(final JcrItem item) throws RegistryException {
        return (List<Item>) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<Node> nodes = new ArrayList<Node>();
                for (NodeIterator itr = session.getNodeByIdentifier(item.getId()).getNodes(); itr.hasNext();) {
                    Node child = itr.nextNode();
                    if (child.isNodeType(ITEM_TYPE)) {
                        nodes.add(child);
                    }
                }
                sortByName(nodes);

                List<Item> items = new ArrayList<Item>();
                for (Node node : nodes) {
                    items.add(build(node));
                }
                return items;
            }
        });
    }

    void delete(final JcrItem item) throws RegistryException {
        execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = findNode(session, item.getId());
                if (node != null) {
                    node.remove();
                    session.save();
                }
                return null;
            }
        });
    }

    private Node getRoot(Session session) throws RepositoryException {
        return JcrUtil.getOrCreate(session.getRootNode(), ROOT);
    }

    private Node findNode(Session session, String id) throws RepositoryException {
        Node node = JcrUtil.findNodeByIdentifier(session, id);
        return node != null && node.isNodeType(ITEM_TYPE) ? node : null;
    }

    private Item build(Node node) throws RepositoryException {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        for (PropertyIterator itr = node.getProperties(); itr.hasNext();) {
            Property property = itr.nextProperty();
            if (property.getName().startsWith("jcr:")) {
                continue;
            }
            Object value;
            if (property.isMultiple()) {
                List<Object> values = new ArrayList<Object>();
                for (Value v : property.getValues()) {
                    if (v.getType() == PropertyType.WEAKREFERENCE) {
                        try {
                            values.add(treeItemDao.get(v.getString()));
                        } catch (NotFoundException e) {
                            // the tree item was deleted
                        }
                    } else {
                        values.add(fromValue(v));
                    }
                }
                value = values;
            } else {
                value = fromValue(property.getValue());
            }
            properties.put(Text.unescapeIllegalJcrChars(property.getName()), value);
        }
        for (NodeIterator itr = node.getNodes(); itr.hasNext();) {
            Node child = itr.nextNode();
            if (!child.isNodeType(ITEM_TYPE)) {
                Map<String, String> map = new LinkedHashMap<String, String>();
                for (PropertyIterator entries = child.getProperties(); entries.hasNext();) {
                    Property entry = entries.nextProperty();
                    if (!entry.getName().startsWith("jcr:")) {
                        map.put(Text.unescapeIllegalJcrChars(entry.getName()), entry.getString());
                    }
                }
                properties.put(Text.unescapeIllegalJcrChars(child.getName()), map);
            }
        }

        return new JcrItem(this, node.getIdentifier(), Text.unescapeIllegalJcrChars(node.getName()), properties);
    }

    private void writeProperty(Node node, String name, Object value) throws RepositoryException {
        if (node.hasProperty(name)) {
            node.getProperty(name).remove();
        }
        if (node.hasNode(name) && !node.getNode(name).isNodeType(ITEM_TYPE)) {
            node.getNode(name).remove();
        }
        if (value == null) {
            return;
        }

        ValueFactory factory = node.getSession().getValueFactory();
        if (value instanceof Collection) {
            // an empty list is not stored, so it reads back as null
            if (((Collection<?>) value).isEmpty()) {
                return;
            }
            List<Value> values = new ArrayList<Value>();
            for (Object element : (Collection<?>) value) {
                if (element instanceof TreeItem) {
                    values.add(factory.createValue(((TreeItem) element).getId(), PropertyType.WEAKREFERENCE));
                } else {
                    values.add(toValue(factory, element));
                }
            }
            node.setProperty(name, values.toArray(new Value[values.size()]));
        } else if (value instanceof Map) {
            Node child = node.addNode(name);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    child.setProperty(Text.escapeIllegalJcrChars(entry.getKey().toString()),
                                      entry.getValue().toString());
                }
            }
        } else {
            node.setProperty(name, toValue(factory, value));
        }
    }

    private static Value toValue(ValueFactory factory, Object o) {
        if (o instanceof Boolean) {
            return factory.createValue((Boolean) o);
        }
        if (o instanceof Double || o instanceof Float) {
            return factory.createValue(((Number) o).doubleValue());
        }
        if (o instanceof Number) {
            return factory.createValue(((Number) o).longValue());
        }
        if (o instanceof Calendar) {
            return factory.createValue((Calendar) o);
        }
        if (o instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) o);
            return factory.createValue(calendar);
        }
        return factory.createValue(o.toString());
    }

    private static Object fromValue(Value value) throws RepositoryException {
        switch (value.getType()) {
            case PropertyType.LONG:
                return value.getLong();
            case PropertyType.DOUBLE:
                return value.getDouble();
            case PropertyType.BOOLEAN:
                return value.getBoolean();
            case PropertyType.DATE:
                return value.getDate();
            default:
                return value.getString();
        }
    }

    /**
     * The node names of the path's segments.
     */
    private static List<String> names(String path) {
        List<String> names = new ArrayList<String>();
        for (String name : path.split("/")) {
            if (name.length() > 0) {
                names.add(Text.escapeIllegalJcrChars(name));
            }
        }
        return names;
    }

    private static void sortByName(List<Node> nodes) throws RepositoryException {
        final Map<Node, String> names = new LinkedHashMap<Node, String>();
        for (Node node : nodes) {
            names.put(node, node.getName());
        }
        Collections.sort(nodes, new Comparator<Node>() {
            public int compare(Node n1, Node n2) {
                return names.get(n1).compareTo(names.get(n2));
            }
        });
    }

    private static String literal(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    private Object execute(JcrCallback callback) throws RegistryException {
        try {
            return JcrUtil.doInTransaction(sessionFactory, callback);
        } catch (InvalidQueryException e) {
            throw new QueryException(e);
        } catch (RepositoryException e) {
            throw new RegistryException(e);
        } catch (IOException e) {
            throw new RegistryException(e);
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setTreeItemDao(TreeItemDao treeItemDao) {
        this.treeItemDao = treeItemDao;
    }
}
