/*
 * Stand-in for the host platform's permission.
 */
package org.mule.galaxy.security;

/**
 * A permission, known by its id. An object permission may also be granted on a single server
 * group; the others are granted globally only. Permissions are equal when their ids are.
 */
public class Permission {

    private final String id;
    private final String name;
    private final boolean objectPermission;

    public Permission(String id, String name, boolean objectPermission) {
        this.id = id;
        this.name = name;
        this.objectPermission = objectPermission;
    }

    public String getId() {
        return id;
    }

    /**
     * The display name, e.g. "Servers - View".
     */
    public String getName() {
        return name;
    }

    public boolean isObjectPermission() {
        return objectPermission;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && id.equals(((Permission) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
