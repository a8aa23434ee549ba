package com.garletia.common.charts;

/**
 * Base of objects that are stored per user: the id is given by the DAO that stores them, the
 * userId names the owning user.
 */
public abstract class AbstractUserIdentifiable {

    private String id;
    private String userId;

    public AbstractUserIdentifiable() {
    }

    public AbstractUserIdentifiable(String userId) {
        this.userId = userId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
