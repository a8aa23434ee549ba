/*
 * Stand-in for the host platform's paged result.
 */
package org.mule.galaxy;

import java.util.List;

/**
 * One page of objects and the number of matches over all pages.
 */
public class Results<T> {

    private final List<T> data;
    private final long total;

    public Results(List<T> data, long total) {
        this.data = data;
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public long getTotal() {
        return total;
    }
}
