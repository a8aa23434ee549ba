/*
 * Stand-in for the host platform's tree store: named trees of TreeItems, e.g. "Server Groups".
 */
package org.mule.galaxy.impl.tree;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.TreeItem;

/**
 * Keeps trees of {@link TreeItem}s. An item is found by id or by its path of names from the root
 * of its tree, e.g. "Server Groups/Production". Items are returned with their children.
 */
public interface TreeItemDao {

    TreeItem get(String id) throws NotFoundException;

    /**
     * @return the item, or null if there is none at that path
     */
    TreeItem getTreeItem(String path);

    /**
     * Adds a new item (one without id) below its parent, a root item if it has none, and gives it
     * its id; renames a stored item. Children are saved on their own.
     *
     * @throws DuplicateItemException if the parent already has an item of that name
     * @throws NotFoundException if the item or its parent is not stored
     */
    void save(TreeItem item) throws DuplicateItemException, NotFoundException;

    /**
     * Deletes the item and its children; does nothing for an unknown id.
     */
    void delete(String id);
}
