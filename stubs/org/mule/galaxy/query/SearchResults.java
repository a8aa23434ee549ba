/*
 * Stand-in for the host platform's registry search result.
 */
package org.mule.galaxy.query;

import java.util.List;

import org.mule.galaxy.Item;

/**
 * One page of items and the number of matches over all pages.
 */
public class SearchResults {

    private final List<Item> results;
    private final long total;

    public SearchResults(List<Item> results, long total) {
        this.results = results;
        this.total = total;
    }

    public List<Item> getResults() {
        return results;
    }

    public long getTotal() {
        return total;
    }
}
