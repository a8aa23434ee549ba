/*
 * Storage contract for raised alerts: lookup, save and delete by id, criteria-map counts and finds
 * with optional paging and sorting, time- and server-group-based paged queries, and bulk
 * operations that mark every alert read or delete all alerts or those matching criteria.
 */
package com.garletia.console.alert;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;

public interface RaisedAlertDao extends Dao<RaisedAlert> {

    RaisedAlert get(String id) throws NotFoundException;

    void save(RaisedAlert o) throws DuplicateItemException, NotFoundException;

    void delete(String id);

    long count(Map<String, Object> criteria);

    List<RaisedAlert> find(final String property, final String value);

    List<RaisedAlert> find(Map<String, Object> criteria);

    Results<RaisedAlert> find(final Map<String, Object> criteria, final int start, final int limit);

    Results<RaisedAlert> find(final Map<String, Object> criteria, final String sortField, 
                              final boolean ascending, final int start, final int count);

    /**
     * Paged like the other Results queries, with a start offset and a count.
     */
    Results<RaisedAlert> getRaisedAlertsSince(long time, int start, int count);
    
    Results<RaisedAlert> getRaisedAlertsForServerGroups(List<String> serverGroupIds, int start, int count);

    Results<RaisedAlert> getRaisedAlertsForServerGroups(List<String> serverGroupIds, 
                                                        Map<String, Object> criteria, 
                                                        int start, 
                                                        int count);

    void markAllRaisedAlertsAsRead();

    void deleteAll();

    /**
     * Unlike delete(String), this removes every alert matching the criteria in one operation.
     */
    void delete(Map<String, Object> criteria);

}
