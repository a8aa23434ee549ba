/*
 * Stand-in for the host platform's tree store: keeps the trees in the repository.
 */
package org.mule.galaxy.impl.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;
import org.springmodules.jcr.SessionFactoryUtils;

/**
 * Each tree item is a referenceable node below "/treeItems", named after the item; its id is the
 * node's identifier. The root items listed in rootItems are created at initialization.
 */
public class JcrTreeItemDao implements TreeItemDao {

    private static final String ROOT = "treeItems";

    private SessionFactory sessionFactory;
    private List<String> rootItems = new ArrayList<String>();

    public void initialize() {
        execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                for (String name : rootItems) {
                    Node root = getRoot(session);
                    if (!root.hasNode(Text.escapeIllegalJcrChars(name))) {
                        addItemNode(root, name);
                    }
                }
                return null;
            }
        });
    }

    public TreeItem get(final String id) throws NotFoundException {
        TreeItem item = (TreeItem) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = findNode(session, id);
                return node != null ? build(node, null) : null;
            }
        });
        if (item == null) {
            throw new NotFoundException(id);
        }
        return item;
    }

    public TreeItem getTreeItem(final String path) {
        return (TreeItem) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = getRoot(session);
                for (String name : path.split("/")) {
                    if (name.length() > 0) {
                        if (!node.hasNode(Text.escapeIllegalJcrChars(name))) {
                            return null;
                        }
                        node = node.getNode(Text.escapeIllegalJcrChars(name));
                    }
                }
                return build(node, null);
            }
        });
    }

    public void save(final TreeItem item) throws DuplicateItemException, NotFoundException {
        GalaxyException failure = (GalaxyException) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                String name = Text.escapeIllegalJcrChars(item.getName());
                if (item.getId() == null) {
                    Node parent = getRoot(session);
                    if (item.getParent() != null) {
                        parent = findNode(session, item.getParent().getId());
                        if (parent == null) {
                            return new NotFoundException(item.getParent().getId());
                        }
                    }
                    if (parent.hasNode(name)) {
                        return new DuplicateItemException(item.getName());
                    }
                    Node node = addItemNode(parent, item.getName());
                    session.save();
                    item.setId(node.getIdentifier());
                    return null;
                }

                Node node = findNode(session, item.getId());
                if (node == null) {
                    return new NotFoundException(item.getId());
                }
                if (!node.getName().equals(name)) {
                    if (node.getParent().hasNode(name)) {
                        return new DuplicateItemException(item.getName());
                    }
                    session.move(node.getPath(), node.getParent().getPath() + "/" + name);
                    session.save();
                }
                return null;
            }
        });

        if (failure instanceof DuplicateItemException) {
            throw (DuplicateItemException) failure;
        }
        if (failure instanceof NotFoundException) {
            throw (NotFoundException) failure;
        }
    }

    public void delete(final String id) {
        execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = findNode(session, id);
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

    private Node addItemNode(Node parent, String name) throws RepositoryException {
        Node node = parent.addNode(Text.escapeIllegalJcrChars(name));
        node.addMixin("mix:referenceable");
        return node;
    }

    private Node findNode(Session session, String id) throws RepositoryException {
        Node node = JcrUtil.findNodeByIdentifier(session, id);
        return node != null && node.getPath().startsWith(getRoot(session).getPath() + "/") ? node : null;
    }

    private TreeItem build(Node node, TreeItem parent) throws RepositoryException {
        TreeItem item = new TreeItem();
        item.setId(node.getIdentifier());
        item.setName(Text.unescapeIllegalJcrChars(node.getName()));
        item.setParent(parent);

        List<TreeItem> children = new ArrayList<TreeItem>();
        for (NodeIterator itr = node.getNodes(); itr.hasNext();) {
            children.add(build(itr.nextNode(), item));
        }
        Collections.sort(children, new Comparator<TreeItem>() {
            public int compare(TreeItem i1, TreeItem i2) {
                return i1.getName().compareTo(i2.getName());
            }
        });
        item.setChildren(new LinkedHashSet<TreeItem>(children));
        return item;
    }

    private Object execute(JcrCallback callback) {
        try {
            return JcrUtil.doInTransaction(sessionFactory, callback);
        } catch (RepositoryException e) {
            throw SessionFactoryUtils.translateException(e);
        } catch (IOException e) {
            throw SessionFactoryUtils.translateException(e);
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The names of the trees, e.g. "Server Groups".
     */
    public void setRootItems(List<String> rootItems) {
        this.rootItems = rootItems;
    }
}
