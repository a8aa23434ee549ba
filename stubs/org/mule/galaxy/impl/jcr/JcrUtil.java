/*
 * Stand-in for the host platform's JCR helpers: repository transactions and node lookups.
 */
package org.mule.galaxy.impl.jcr;

import java.io.IOException;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;
import org.springmodules.jcr.SessionHolder;

/**
 * Static helpers for work in the repository.
 */
public final class JcrUtil {

    private JcrUtil() {
    }

    /**
     * Runs the callback with one session bound to this thread, so that the host's DAOs and a
     * JcrTemplate used inside it work in the same session, then saves that session. A call made
     * while a session is already bound runs in that session and leaves the save to the outer
     * call. When the callback throws, nothing unsaved is kept.
     */
    public static Object doInTransaction(SessionFactory sessionFactory, JcrCallback callback)
        throws IOException, RepositoryException {
        SessionHolder holder = (SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory);
        if (holder != null) {
            return callback.doInJcr(holder.getSession());
        }

        Session session = sessionFactory.getSession();
        TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
        try {
            Object result = callback.doInJcr(session);
            session.save();
            return result;
        } finally {
            TransactionSynchronizationManager.unbindResource(sessionFactory);
            session.logout();
        }
    }

    /**
     * The child of that name, added first if missing.
     */
    public static Node getOrCreate(Node parent, String name) throws RepositoryException {
        if (parent.hasNode(name)) {
            return parent.getNode(name);
        }
        return parent.addNode(name);
    }

    /**
     * The node parent/year/month/day for the date (e.g. "2024/05/17"), added where missing.
     */
    public static Node getDateNode(Node parent, Calendar date) throws RepositoryException {
        Node year = getOrCreate(parent, String.valueOf(date.get(Calendar.YEAR)));
        Node month = getOrCreate(year, String.format("%02d", date.get(Calendar.MONTH) + 1));
        return getOrCreate(month, String.format("%02d", date.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * The node with that identifier, or null when there is none (or the id is no identifier).
     */
    public static Node findNodeByIdentifier(Session session, String id) {
        try {
            return id == null ? null : session.getNodeByIdentifier(id);
        } catch (RepositoryException e) {
            return null;
        }
    }
}
