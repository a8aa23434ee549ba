/*
 * Stand-in for the host platform's generic data access interface.
 */
package org.mule.galaxy;

import java.util.List;
import java.util.Map;

/**
 * Stores objects of one type by id.
 */
public interface Dao<T> {

    T get(String id) throws NotFoundException;

    /**
     * Stores a new object (and gives it its id) or updates a stored one.
     *
     * @throws DuplicateItemException if another object is already stored under the same name
     * @throws NotFoundException if the object has an id that is no longer stored
     */
    void save(T t) throws DuplicateItemException, NotFoundException;

    /**
     * Does nothing for an unknown id.
     */
    void delete(String id);

    List<T> listAll();

    /**
     * Objects whose properties equal all the given values.
     */
    List<T> find(Map<String, Object> criteria);

    List<T> find(String property, String value);
}
