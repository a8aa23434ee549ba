/*
 * Stand-in for the host platform's user manager: users held in memory.
 */
package org.mule.galaxy.impl.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;

/**
 * Keeps the saved user objects themselves, so a change to a user handed out earlier is seen by
 * everyone once it is saved. initialize() creates the "admin" user in the "Administrators" group.
 */
public class UserManagerImpl implements UserManager {

    public static final String ADMIN = "admin";

    private final Log log = LogFactory.getLog(getClass());

    private final Map<String, User> users = new LinkedHashMap<String, User>();

    private AccessControlManager accessControlManager;

    public void initialize() throws Exception {
        if (getUserByUsername(ADMIN) == null) {
            User admin = new User();
            admin.setUsername(ADMIN);
            admin.setName("Administrator");
            admin.getGroups().add(accessControlManager.getGroupByName(AccessControlManagerImpl.ADMINISTRATORS));
            save(admin);
            log.info("Created user " + ADMIN + " in group " + AccessControlManagerImpl.ADMINISTRATORS + ".");
        }
    }

    public synchronized void save(User user) throws DuplicateItemException, NotFoundException {
        if (user.getId() != null && !users.containsKey(user.getId())) {
            throw new NotFoundException(user.getId());
        }
        User other = getUserByUsername(user.getUsername());
        if (other != null && !other.getId().equals(user.getId())) {
            throw new DuplicateItemException(user.getUsername());
        }
        if (user.getId() == null) {
            user.setId(UUID.randomUUID().toString());
        }
        users.put(user.getId(), user);
    }

    public synchronized Collection<User> getUsersForGroup(String group) {
        List<User> result = new ArrayList<User>();
        for (User u : users.values()) {
            if (u.getGroups() == null) {
                continue;
            }
            for (Group g : u.getGroups()) {
                if (group.equals(g.getName()) || group.equals(g.getId())) {
                    result.add(u);
                    break;
                }
            }
        }
        return result;
    }

    public synchronized User getUserByUsername(String username) {
        for (User u : users.values()) {
            if (u.getUsername() != null && u.getUsername().equals(username)) {
                return u;
            }
        }
        return null;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
