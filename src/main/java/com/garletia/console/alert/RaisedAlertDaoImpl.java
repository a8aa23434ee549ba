/*
 * Stores raised alerts as JCR nodes of type galaxy:alert through the reflection-based base DAO,
 * and answers queries by building XPath strings for doQuery. Each alert node sits under a date
 * node derived from its timestamp. Its server id is also written as the REFERENCE property
 * derefServerId, so queries can follow jcr:deref to the server's groups. Bulk operations run
 * inside executeLocked callbacks and save the session once, after all changes.
 */
package com.garletia.console.alert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryResult;

import org.mule.galaxy.Results;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.springmodules.jcr.JcrCallback;

public class RaisedAlertDaoImpl extends AbstractReflectionDao<RaisedAlert> 
                                        implements RaisedAlertDao {

    public RaisedAlertDaoImpl() throws Exception {
        super(RaisedAlert.class, "raisedAlerts", true);            
    }

    public Results<RaisedAlert> getRaisedAlertsSince(long time, int start, int count) {
        // The time is a long, so concatenating it cannot break the XPath. Only alerts strictly
        // newer than it whose read property equals the string 'false' match.
        return doQuery("//element(*, galaxy:alert)[timestamp > " + time + " and read = 'false']", start, count);
    }

    public Results<RaisedAlert> getRaisedAlertsForServerGroups(List<String> serverGroupIds, int start, int count) {
        return getRaisedAlertsForServerGroups(serverGroupIds, null, start, count);
    }

    public Results<RaisedAlert> getRaisedAlertsForServerGroups(List<String> serverGroupIds, 
                                                               Map<String,Object> criteria, int start, int count) {
        // Jackrabbit refuses a jcr:deref joined by "or" or "and", so each group is queried on its
        // own and the matches are merged newest first; the criteria are a predicate of their own.
        if (serverGroupIds != null && serverGroupIds.size() > 1) {
            // Keyed by alert id, so an alert that matches several groups is kept once. For
            // example, groups A with 3 matches and B with 2, one of them shared, merge into 4
            // alerts.
            Map<String, RaisedAlert> merged = new HashMap<String, RaisedAlert>();
            for (String id : serverGroupIds) {
                // Each single-group call takes the one-group path below, and count -1 fetches all
                // of its matches so paging can be done after merging.
                for (RaisedAlert a : getRaisedAlertsForServerGroups(Collections.singletonList(id), criteria, 0, -1).getData()) {
                    merged.put(a.getId(), a);
                }
            }
            List<RaisedAlert> all = new ArrayList<RaisedAlert>(merged.values());
            Collections.sort(all, new Comparator<RaisedAlert>() {
                public int compare(RaisedAlert a, RaisedAlert b) {
                    // Arguments are reversed to sort descending, newest first, matching the order
                    // used by the single-query path.
                    return Long.compare(b.getTimestamp(), a.getTimestamp());
                }
            });
            // Paging is clamped to the merged size. With 4 alerts, start 2 and count 5 give from 2
            // and to min(7, 4) = 4, so 2 items with total 4. A start past the end yields an empty
            // page, and a negative count takes the rest.
            int from = Math.min(start, all.size());
            int to = count < 0 ? all.size() : Math.min(from + count, all.size());
            // subList is a view backed by the sorted list, so it is copied into a new list.
            return new Results<RaisedAlert>(new ArrayList<RaisedAlert>(all.subList(from, to)), all.size());
        }
        // Reached with null, an empty list or a single group; null or empty adds no group clause.
        String query = "";
        if (serverGroupIds != null) {
            for (String id : serverGroupIds) {
                if (query.length() > 0) {
                    query += " or ";
                }
                // quotes are doubled so the id stays inside the XPath string literal
                query += "jcr:deref(@derefServerId, '*')/@server.groups = '" + id.replace("'", "''") + "'";
            }
        }
        
        if (criteria != null) {
            String pred = createPredicate(criteria);
            
            if (query.length() > 0) {
                // Closing one bracket and opening another gives two predicates, both applied, for
                // example [group clause][criteria predicate].
                query += "][";
            }
            query += pred;
        }
        
        if (query.length() > 0) {
            return doQuery("//element(*, galaxy:alert)[" + query + "] order by @timestamp descending", 
                           start, count);
        }
        else {
            // With no group and no criteria, every alert is returned, newest first.
            return doQuery("//element(*, galaxy:alert) order by @timestamp descending", 
                           start, count);
        }
    }
    
    @Override
    protected void persist(RaisedAlert o, Node node, Session session) throws Exception {
        String serverId = o.getServerId();
        if (serverId != null) {
            // Only the part after the first '$' is used, so "a$123" is stored as "123"; an id
            // without '$' is stored unchanged.
            int idx = serverId.indexOf('$');
            if (idx != -1) {
                serverId = serverId.substring(idx+1);
            }
            
            // Typed as REFERENCE so jcr:deref can follow it in getRaisedAlertsForServerGroups;
            // with a null server id the property is not written.
            node.setProperty("derefServerId", serverId, PropertyType.REFERENCE);
        }
        // The base class writes the remaining fields after the reference property is set.
        super.persist(o, node, session);
    }
    
    public void deleteAll() {
        executeLocked(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                // Removing each direct child of the objects node also removes every node beneath
                // it, including the alerts under their date nodes.
                Node node = getObjectsNode(session);
                NodeIterator itr = node.getNodes();
                while (itr.hasNext()) {
                    Node child = itr.nextNode();
                    child.remove();
                }
                node.save();
                return null;
            }
        });
    }

    public void markAllRaisedAlertsAsRead() {
        executeLocked(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                // Matches every alert node whatever its read state.
                QueryResult result = query("//element(*, galaxy:alert)");
                NodeIterator itr = result.getNodes();
                while (itr.hasNext()) {
                    itr.nextNode().setProperty("read", true);
                }
                // One save after the loop persists all changes together.
                session.save();
                return null;
            }
        });
    }
    
    public void delete(Map<String, Object> criteria) {
        final String query;
        // A null or empty map leaves no predicate, so every alert is deleted.
        if (criteria != null && criteria.size() > 0) {
            query = "[" + createPredicate(criteria) + "]";
        }
        else {
            query = "";
        }
        
        // The anonymous callback can read query only because it is final.
        executeLocked(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                QueryResult result = query("//element(*, galaxy:alert)" + query);
                NodeIterator itr = result.getNodes();
                while (itr.hasNext()) {
                    itr.nextNode().remove();
                }
                session.save();
                return null;
            }
        });
    }
    
    /**
     * Places each alert under a node that JcrUtil.getDateNode picks for the date of the alert's
     * timestamp, so where an alert is stored follows its time.
     */
    protected Node getNodeForObject(Node parent, RaisedAlert t) throws RepositoryException {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(t.getTimestamp());
        
        return JcrUtil.getDateNode(parent, date);
    }
    
    
    /**
     * The same type name is used in every XPath query in this class.
     */
    protected String getNodeType() {
        return "galaxy:alert";
    }

}
