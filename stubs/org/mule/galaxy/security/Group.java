/*
 * Stand-in for the host platform's user group.
 */
package org.mule.galaxy.security;

/**
 * A group of users. Permissions are granted to groups, never to users. Groups are equal when
 * their ids are; an unsaved group has no id and equals only itself.
 */
public class Group {

    private String id;
    private String name;
    private String description;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return id != null && o instanceof Group && id.equals(((Group) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
