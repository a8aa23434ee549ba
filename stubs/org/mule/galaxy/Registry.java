/*
 * Stand-in for the host platform's registry: the tree of items kept in the repository.
 */
package org.mule.galaxy;

import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;

/**
 * Finds, creates, searches and saves {@link Item}s.
 */
public interface Registry {

    Item getItemById(String id) throws NotFoundException, RegistryException;

    /**
     * @param path e.g. "/Provisioning/Servers/server1"
     */
    Item getItemByPath(String path) throws NotFoundException, RegistryException;

    /**
     * Creates an item below the item at the parent path, creating missing parent items too.
     *
     * @throws DuplicateItemException if the parent already has an item of that name
     */
    Item newItem(String parentPath, String name) throws DuplicateItemException, RegistryException;

    /**
     * Items directly below the query's path that meet all its restrictions, by name.
     */
    SearchResults search(Query query) throws RegistryException, QueryException;

    /**
     * Writes the item's properties.
     */
    void save(Item item) throws RegistryException;
}
