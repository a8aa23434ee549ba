/*
 * Stand-in for the host platform's registry query.
 */
package org.mule.galaxy.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the registry for the items directly below a path that meet all the restrictions added,
 * one page at a time.
 */
public class Query {

    private String fromPath;
    private int start;
    private int maxResults = -1;
    private final List<OpRestriction> restrictions = new ArrayList<OpRestriction>();

    public Query fromPath(String path) {
        this.fromPath = path;
        return this;
    }

    public Query add(OpRestriction restriction) {
        restrictions.add(restriction);
        return this;
    }

    public String getFromPath() {
        return fromPath;
    }

    public int getStart() {
        return start;
    }

    /**
     * The offset of the first result.
     */
    public void setStart(int start) {
        this.start = start;
    }

    public int getMaxResults() {
        return maxResults;
    }

    /**
     * The page size; -1 (the default) returns every result from the start on.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public List<OpRestriction> getRestrictions() {
        return restrictions;
    }
}
