/*
 * Stores alert notifications in JCR and turns each one into an alert action registered through the
 * Spring application context. An action is built from the notification's servers, severities, type
 * and name filters, and its destination. The destination is looked up by name through the
 * destination DAO and decides whether an email or an SNMP action is made. Every stored
 * notification is installed when the JCR store initializes; save installs before storing and rolls
 * back on failure, and delete uninstalls before removing. install and uninstall both rebuild the
 * whole action from the notification each time.
 */
package com.garletia.console.alert;

import com.garletia.console.alert.builder.AlertAction;
import com.garletia.console.alert.builder.AlertActionBuilder;
import com.garletia.console.alert.builder.AlertFilter;
import com.garletia.console.alert.builder.EmailActionBuilder;
import com.garletia.console.alert.builder.PlaceHolderResolvingAlertFactory;
import com.garletia.console.alert.builder.SnmpActionBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.apache.jackrabbit.util.ISO9075;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AlertNotificationDaoImpl extends AbstractReflectionDao<AlertNotification> implements AlertNotificationDao, ApplicationContextAware {

    private ApplicationContext applicationContext;
    private AlertDestinationDao alertDestinationDao;
    private AlertManager alertManager;

    public AlertNotificationDaoImpl() throws Exception {
        super(AlertNotification.class, "alertNotifications", false);
    }

    @Override
    protected String generateNodeName(AlertNotification t) {
        return ISO9075.encode(t.getName());
    }

    @Override
    protected String getObjectNodeName(AlertNotification t) {
        return t.getName();
    }

    @Override
    protected void doInitializeInJcrTransaction(Session session) throws RepositoryException, UnsupportedRepositoryOperationException {
        super.doInitializeInJcrTransaction(session);

        // hook up the alert notifications
        for (AlertNotification alertNotification : listAll()) {
            // Each notification is installed in its own try, so one that cannot be built, for
            // example because its destination is gone, is logged and the rest still install.
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Installing <%s>", alertNotification));
                }
                install(alertNotification);
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(String.format("Failed to install <%s>", alertNotification), e);
                }
            }
        }
    }

    public void save(AlertNotification alertNotification) throws DuplicateItemException, NotFoundException {
        // Install comes before save, so a notification whose action cannot be built is never
        // stored. One that is not stored loses its action again, and the stored notification of
        // that name gets its own back; a renamed one loses the action of its old name. Every
        // failure is rethrown as a RuntimeException.
        try {
            // The stored copy is read before install and save, because after the save it would
            // hold the new name and a rename could no longer be seen; a null id means a new
            // notification with no previous copy.
            AlertNotification previous = alertNotification.getId() != null ? get(alertNotification.getId()) : null;
            install(alertNotification);
            try {
                super.save(alertNotification);
            } catch (Exception e) {
                uninstall(alertNotification);
                for (AlertNotification stored : find("name", alertNotification.getName())) {
                    install(stored);
                }
                throw e;
            }
            if (previous != null && !previous.getName().equals(alertNotification.getName())) {
                // The builder holds only the old name; the action registered under that name is
                // uninstalled once the new one is stored.
                new AlertActionBuilder().name(previous.getName()).uninstall(applicationContext);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void delete(String id) {
        try {
            // get runs before super.delete so the action can still be rebuilt; a failure to find
            // or uninstall is logged, and the stored notification is still deleted.
            uninstall(get(id));
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Failed to uninstall <%s>", id), e);
            }
        }
        super.delete(id);
    }

    public List<AlertNotification> getReferencingAlertNotifications(AlertDestination alertDestination) {
        // Matches on the destination's name, the same key createAlertAction uses to find it.
        return find("destination", alertDestination.getName());
    }

    public void install(AlertNotification alertNotification) throws Exception {
        createAlertActionBuilder(alertNotification).install(applicationContext);
    }

    public void uninstall(AlertNotification alertNotification) throws Exception {
        // Uninstall rebuilds the full action just as install does, so it fails in the same cases,
        // such as an unknown severity or a destination that no longer exists.
        createAlertActionBuilder(alertNotification).uninstall(applicationContext);
    }

    /**
     * Helper method that will return the {@link AlertSeverity} constant by looking at
     * the {@link AlertSeverity#getName()} value of the supplied name <tt>name</tt>.
     *
     * @param name the string representation of the {@link AlertSeverity} that is looking to be found.
     * @return the matching {@link AlertSeverity} value
     * @throws IllegalArgumentException if nothing was found.
     */
    private final AlertSeverity getAlertSeverityFromName(final String name) {
        for (AlertSeverity alertSeverity : AlertSeverity.values()) {
            if (name.equals(alertSeverity.getName())) {
                return alertSeverity;
            }
        }
        throw new IllegalArgumentException(String.format("Cannot find an AlertSeverity named <%s>", name));
    }

    private final AlertDefinitionType getAlertDefinitionTypeFromName(final String name) {
        // The types are read from alertManager on every call, and the first with an exactly equal
        // name wins; an unknown name throws.
        for (AlertDefinitionType alertDefinitionType : alertManager.getAlertDefinitionTypes()) {
            if (name.equals(alertDefinitionType.getName())) {
                return alertDefinitionType;
            }
        }
        throw new IllegalArgumentException(String.format("Cannot find an AlertSeverity named <%s>", name));
    }

    protected AlertActionBuilder createAlertActionBuilder(final AlertNotification alertNotification) {

        AlertActionBuilder builder = new AlertActionBuilder();
        builder.name(alertNotification.getName());

        // configure the servers where the alert notification must match
        if (alertNotification.getServers() != null) {
            // With a null server list servers() is not called; an empty list passes an empty
            // array.
            builder.servers(alertNotification.getServers().toArray(new String[alertNotification.getServers().size()]));
        }

        // configure any severities that will allow this notification to trigger
        if (alertNotification.getSeverities() != null && !alertNotification.getSeverities().isEmpty()) {
            List<String> alertSeverities = alertNotification.getSeverities();
            AlertSeverity[] severities = new AlertSeverity[alertSeverities.size()];
            for (int i = 0; i < alertSeverities.size(); i++) {
                severities[i] = getAlertSeverityFromName(alertSeverities.get(i));
            }
            builder.severity(severities);
        }

        // add a filter
        builder.filter(new AlertFilter() {
            public boolean processAlert(RaisedAlert alert) {
                // we want to make sure each value matches
                // handle types
                if (alertNotification.getAlertTypes() != null) {
                    List<String> alertTypes = alertNotification.getAlertTypes();
                    for (String alertType : alertTypes) {
                        // resolve the alert definition type by its name
                        AlertDefinitionType type = getAlertDefinitionTypeFromName(alertType);
                        if (type != null && !type.getId().equals(alert.getType())) {
                            return false;
                        }
                    }
                }
                // handle names
                if (alertNotification.getAlertNames() != null) {
                    List<String> alertNames = alertNotification.getAlertNames();
                    for (String alertName : alertNames) {
                        if (alertName != null && !alertName.equals(alert.getName())) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });

        // find the reference
        builder.doAction(createAlertAction(alertNotification));

        return builder;
    }

    protected AlertAction createAlertAction(final AlertNotification alertNotification) {

        // Destinations are matched by name, and only the first match is used.
        List<AlertDestination> destinations = alertDestinationDao.find("name", alertNotification.getDestination());
        if (destinations.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot find destination <%s>", alertNotification.getDestination()));
        }

        AlertDestination alertDestination = destinations.get(0);
        AlertAction alertAction;
        switch (alertNotification.getDestinationType()) {
            case Email:
                // Sender, recipient, subject and body come from the notification's properties, and
                // the mail server settings from the destination's. The port is parsed with
                // Integer.parseInt, so a missing or non-numeric port throws NumberFormatException.
                EmailActionBuilder emailActionBuilder = new EmailActionBuilder()
                        .from(extractProperty(alertNotification, "from"))
                        .to(extractProperty(alertNotification, "to"))
                        .server(extractProperty(alertDestination, "server"))
                        .port(Integer.parseInt(extractProperty(alertDestination, "port")));

                // Boolean.parseBoolean is true only for "true" in any letter case, so a missing
                // useSSL or secured property counts as false.
                if (Boolean.parseBoolean(extractProperty(alertDestination, "useSSL"))) {
                    emailActionBuilder.useSSL();
                }

                emailActionBuilder.subject(new PlaceHolderResolvingAlertFactory(extractProperty(alertNotification, "subject")));
                emailActionBuilder.body(new PlaceHolderResolvingAlertFactory(extractProperty(alertNotification, "body")));

                // Credentials are passed only when secured is true; otherwise username and
                // password are never read.
                if (Boolean.parseBoolean(extractProperty(alertDestination, "secured"))) {
                    emailActionBuilder
                            .username(extractProperty(alertDestination, "username"))
                            .password(extractProperty(alertDestination, "password"));
                }

                alertAction = emailActionBuilder.build();
                break;
            case SNMP:

                try {
                    SnmpActionBuilder snmpActionBuilder = new SnmpActionBuilder()
                            .oid(extractProperty(alertDestination, "oid"))
                            .localAddress(extractProperty(alertDestination, "localAddress"))
                            .targetAddress(extractProperty(alertDestination, "targetAddress"))
                            .value(new PlaceHolderResolvingAlertFactory(extractProperty(alertNotification, "value")));

                    String version = extractProperty(alertDestination, "version");
                    // Only the exact string "3" switches to version 3 and supplies the user name
                    // and both secrets; any other value, including a missing one, leaves the
                    // builder's default version.
                    if ("3".equals(version)) {
                        snmpActionBuilder.version3();
                        snmpActionBuilder.userName(extractProperty(alertDestination, "userName"));
                        snmpActionBuilder.authenticationPassword(extractProperty(alertDestination, "authenticationPassword"));
                        snmpActionBuilder.privacyPassphrase(extractProperty(alertDestination, "privacyPassphrase"));
                    }

                    alertAction = snmpActionBuilder.build();
                } catch (IOException e) {
                    // build can throw IOException, which is wrapped so this method needs no
                    // checked throws clause.
                    throw new RuntimeException(e);
                }
                break;
            default:
                // Destination types other than Email and SNMP are rejected.
                throw new IllegalArgumentException(String.format("<%s> is not valid type", alertNotification.getDestinationType()));
        }


        return alertAction;
    }


    protected final String extractProperty(AlertNotification alertNotification, String property) {
        return extractProperty(alertNotification.getProperties(), property);
    }

    protected final String extractProperty(AlertDestination alertDestination, String property) {
        return extractProperty(alertDestination.getProperties(), property);
    }

    /**
     * A missing key yields null rather than an error.
     */
    protected final String extractProperty(Map<String, String> properties, String property) {
        return properties.get(property);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setAlertDestinationDao(AlertDestinationDao alertDestinationDao) {
        this.alertDestinationDao = alertDestinationDao;
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }
}
