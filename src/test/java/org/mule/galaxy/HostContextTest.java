/*
 * Loads host-context.xml, builds an AlertDefinitionDaoImpl by hand on that context's session
 * factory, and adds a StoringListener to the event manager. The listener checks
 * MANAGE_ALERT_DEFINITIONS and then saves the definition carried by an AlertDefinitionSavedEvent.
 * The test fires two events as an administrator: the first before the permission exists and is
 * granted, the second after. Only the definition from the second event is expected to be found by
 * server id.
 */
package org.mule.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionDao;
import com.garletia.console.alert.AlertDefinitionDaoImpl;
import com.garletia.console.alert.AlertDefinitionSavedEvent;

import java.util.List;

import org.junit.Test;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springmodules.jcr.SessionFactory;

/**
 * Loads the host context: a listener of the event manager stores the definition of a saved-event
 * through a project DAO if access control permits it, and the DAO's query finds it.
 */
public class HostContextTest {

    /**
     * Binds to the event class by its fully qualified name. Its two fields are package-private so
     * that the test can set them directly.
     */
    @BindToEvent("com.garletia.console.alert.AlertDefinitionSavedEvent")
    public static class StoringListener {
        AccessControlManager accessControlManager;
        AlertDefinitionDao dao;

        @OnEvent
        public void onSaved(AlertDefinitionSavedEvent event) throws Exception {
            // When the current user lacks the permission, this throws before save, so nothing is
            // stored.
            accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");
            dao.save(event.getDefinition());
        }
    }

    @Test
    public void eventStoresDefinitionWhenPermitted() throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("host-context.xml");
        try {
            AlertDefinitionDaoImpl dao = new AlertDefinitionDaoImpl();
            dao.setSessionFactory((SessionFactory) context.getBean("sessionFactory"));
            AccessControlManager acm = (AccessControlManager) context.getBean("accessControlManager");
            EventManager eventManager = (EventManager) context.getBean("eventManager");
            StoringListener listener = new StoringListener();
            listener.accessControlManager = acm;
            listener.dao = dao;
            // The listener is added by hand, so it is active only in this context.
            eventManager.addListener(listener);
            UserManager users = (UserManager) context.getBean("userManager");
            // Makes the first member of Administrators the current user; the grant below is given
            // to that group.
            SecurityUtils.setCurrentUser(users.getUsersForGroup("Administrators").iterator().next());
            eventManager.fireEvent(new AlertDefinitionSavedEvent(definition("Refused", "server1")));
            // At this point the permission is neither defined nor granted, so the "Refused"
            // definition must not be stored.
            assertTrue(dao.getAlertDefinitionsForServer("server1").isEmpty());

            // Defines the permission and grants it to Administrators, so the same user now passes
            // the check.
            acm.save(new Permission("MANAGE_ALERT_DEFINITIONS", "Manage Alert Definitions", false));
            acm.grant(acm.getGroupByName("Administrators"), "MANAGE_ALERT_DEFINITIONS");
            eventManager.fireEvent(new AlertDefinitionSavedEvent(definition("Heap low", "server1")));

            List<AlertDefinition> found = dao.getAlertDefinitionsForServer("server1");
            assertEquals(1, found.size());
            assertEquals("Heap low", found.get(0).getName());
            // Only "server1" was put in the definition's server ids, so server2 finds nothing.
            assertTrue(dao.getAlertDefinitionsForServer("server2").isEmpty());
        } finally {
            // Clears the current user so it does not carry over to other tests on this thread.
            SecurityUtils.setCurrentUser(null);
            context.close();
        }
    }

    /**
     * Adds the server id to the list that getServerIds() returns, so that list must exist on a new
     * definition.
     */
    private static AlertDefinition definition(String name, String serverId) {
        AlertDefinition definition = new AlertDefinition();
        definition.setName(name);
        definition.getServerIds().add(serverId);
        return definition;
    }
}
