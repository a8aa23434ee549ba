/*
 * Stand-in for the host platform's user manager, kept in memory.
 */
package org.mule.galaxy.security;

import java.util.Collection;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;

/**
 * Stores users. An "admin" user in the "Administrators" group exists from the start.
 */
public interface UserManager {

    /**
     * Gives a new user its id and stores it; a user with an id replaces the stored one.
     *
     * @throws DuplicateItemException if another user has the same username
     * @throws NotFoundException if the user has an id that is not stored
     */
    void save(User user) throws DuplicateItemException, NotFoundException;

    /**
     * The users of the group with that name (or that id).
     */
    Collection<User> getUsersForGroup(String group);

    /**
     * Null if no user has that username.
     */
    User getUserByUsername(String username);
}
