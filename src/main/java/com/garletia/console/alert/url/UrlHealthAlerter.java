/*
 * Runs periodic HTTP checks for URL-health alert definitions. Definition save and delete events
 * create, replace or remove one Quartz URLHealthJob per definition, keyed by the definition id.
 * Each run calls testDefinition, which GETs the URL, compares the status with the expected one and
 * raises at most one alert per outage through the AlertManager. The scheduler and alert manager
 * must be injected before events or jobs arrive.
 */
package com.garletia.console.alert.url;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionDeletedEvent;
import com.garletia.console.alert.AlertDefinitionSavedEvent;
import com.garletia.console.alert.AlertManager;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

@BindToEvents({"com.garletia.console.alert.AlertDefinitionSavedEvent",
               "com.garletia.console.alert.AlertDefinitionDeletedEvent"})
public class UrlHealthAlerter {

    private AlertManager alertManager;
    private Client client;
    private Scheduler scheduler;
    // Maps a definition id to whether an alert was raised since the last healthy check. A missing
    // entry behaves like false, so the next failure alerts.
    private Map<String, Boolean> alertFired = new ConcurrentHashMap<String, Boolean>();

    @OnEvent
    public void onSave(AlertDefinitionSavedEvent event) {
        AlertDefinition d = event.getDefinition();
        if (!AlertDefinitionTypes.URL_HEALTH.getId().equals(d.getType())) return;

        try {
            // The old job is removed on every save, so an edited definition is rescheduled with
            // its new settings and a deactivated one simply stops. Quartz returns false rather
            // than throwing when no such job exists.
            scheduler.deleteJob(d.getId(), null);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }

        if (!d.isActive()) {
            return;
        }

        // "period.ms" must be present and numeric. Otherwise Long.valueOf throws after the old job
        // has already been deleted, leaving the definition unscheduled.
        Long period = Long.valueOf(d.getProperties().get("period.ms"));

        try {
            JobDetail job = new JobDetail(d.getId(), null, URLHealthJob.class);
            job.setDurability(true);
            job.getJobDataMap().put(URLHealthJob.ALERT_DEFINITION_ID, d.getId());

            // Repeats without end, starting now.
            final SimpleTrigger trigger = new SimpleTrigger(d.getId(),
                                                      null,
                                                      SimpleTrigger.REPEAT_INDEFINITELY,
                                                      //interval is set in milliseconds
                                                      period);

            trigger.setJobName(job.getName());
            // A missed firing, for example while the scheduler was down, runs immediately instead
            // of being skipped.
            trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);

            //clear the previous alert firing state for the alert definition so that
            //a failure on the next execution raises an alert again
            alertFired.remove(d.getId());
            scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    @OnEvent
    public void onDelete(AlertDefinitionDeletedEvent event) {
        String id = event.getId();
        try {
            // The event carries only an id, so the delete is attempted whatever the definition's
            // type was.
            scheduler.deleteJob(id, null);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        } finally {
            //remove the cached alert fire flag if a job has been deleted
            alertFired.remove(id);
        }
    }

    public void testDefinition(String alertDefinitionId) throws NotFoundException {
        testDefinition(alertManager.getAlertDefinition(alertDefinitionId));
    }

    public void testDefinition(AlertDefinition d) {
        String url = d.getProperties().get("url");
        // "expectedStatus" must be numeric; Integer.valueOf throws before any request is made
        // otherwise.
        int expectedStatus = Integer.valueOf(d.getProperties().get("expectedStatus"));
        // Stays -1 when no HTTP response arrives, which differs from any real expected status and
        // so counts as a failure.
        int status = -1;
        String message = null;
        ClientResponse response = null;
        try {
            response = getClient().resource(url).get(ClientResponse.class);
        } catch (UniformInterfaceException e) {
            // A response attached to the exception is treated like a normal reply; otherwise only
            // the error text is kept.
            if (e.getResponse() != null) {
                response = e.getResponse();
            } else {
                message = e.getMessage();
            }
        } catch (ClientHandlerException e) {
            Throwable root = e;
            // For connection failures, the wrapped IOException's message is more specific than the
            // wrapper's.
            if (e.getCause() instanceof IOException) {
                root = e.getCause();
            }

            message = root.getMessage();
        }
               
        Boolean previouslyFired = alertFired.get(d.getId());
                
        // A reason phrase from a response replaces any exception message. close releases the
        // connection.
        if (response != null) {
            status = response.getStatus();
            ClientResponse.Status responseStatus = response.getClientResponseStatus();
            message = responseStatus != null ? responseStatus.getReasonPhrase() : null;
            response.close();
        }

        // Example with expected 200: a first 500 finds no flag, so it stores true and raises an
        // alert. A second 500 sees true and stays silent. A 200 resets the flag to false, so a
        // later 503 raises a new alert.
        if (status != expectedStatus) {
            //raise the alert only once until the URL recovers
            if (previouslyFired == null || !previouslyFired) {
                alertFired.put(d.getId(), true);
                markURLAsFailed(d, status, message);
            }
        } else {
            //URL is healthy again, so the next failure raises a new alert
            alertFired.put(d.getId(), false);
        }
    }

    // Creates one shared Jersey client on first use. The method is synchronized so concurrent jobs
    // can't build two.
    private synchronized Client getClient() {
        if (client == null) {
            client = new Client();
        }
        return client;
    }

    public void markURLAsFailed(AlertDefinition d, int actualStatus, String message) {
        RaisedAlert raisedAlert = new RaisedAlert();
        raisedAlert.setDescription(d.getDescription());
        raisedAlert.setSeverity(d.getSeverity());
        raisedAlert.setName(d.getName());
        raisedAlert.setTimestamp(System.currentTimeMillis());
        raisedAlert.setSource(d.getProperties().get("url"));
        raisedAlert.setType(d.getType());
        // An actual status of -1 means no HTTP response was received, and url.message then holds
        // the exception text.
        raisedAlert.setProperty("url.actualStatus", Integer.toString(actualStatus));
        raisedAlert.setProperty("url.message", message);
        raisedAlert.setSeverity(d.getSeverity());
        try {
            alertManager.saveRaisedAlert(raisedAlert);
        } catch (DuplicateItemException e) {
            // ignore
        } catch (NotFoundException e) {
            // ignore
        }
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }
}
