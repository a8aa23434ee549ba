/*
 * Stand-in for the host platform's tree item: a named node of a tree such as "Server Groups".
 */
package org.mule.galaxy;

import java.util.Set;

/**
 * A node of a named tree kept by the TreeItemDao. A loaded item carries its children, each with
 * this item as parent.
 */
public class TreeItem {

    private String id;
    private String name;
    private TreeItem parent;
    private Set<TreeItem> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Where a new item is saved; null for an item loaded on its own.
     */
    public TreeItem getParent() {
        return parent;
    }

    public void setParent(TreeItem parent) {
        this.parent = parent;
    }

    /**
     * By name; null for an item not loaded from the tree.
     */
    public Set<TreeItem> getChildren() {
        return children;
    }

    public void setChildren(Set<TreeItem> children) {
        this.children = children;
    }
}
