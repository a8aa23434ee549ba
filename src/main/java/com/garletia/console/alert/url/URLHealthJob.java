/*
 * Quartz job that runs one URL health check. It looks up the JCR session factory and the
 * UrlHealthAlerter by bean name from the Spring context and reads the alert definition id from its
 * job data. It then calls the alerter's testDefinition inside a JCR transaction while in
 * privileged mode. UrlHealthAlerter schedules this job with the id stored under
 * ALERT_DEFINITION_ID. setApplicationContext must have been called before execute runs.
 */
package com.garletia.console.alert.url;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.util.SecurityUtils;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

public class URLHealthJob implements Job, ApplicationContextAware {

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Job data key under which UrlHealthAlerter stores the definition id. execute reads the id
     * back from this key.
     */
    public static final String ALERT_DEFINITION_ID = "alertDefinitionId";

    /**
     * Bean name looked up in the application context, not a job data key.
     */
    public static final String SESSION_FACTORY = "sessionFactory";
    
    public static final String URL_HEALTH_ALERTER = "urlHealthAlerter";

    /**
     * execute dereferences this, so a job instance without a context fails with
     * NullPointerException. That failure is then caught, logged and rethrown as
     * JobExecutionException.
     */
    private transient ApplicationContext context;

    public void execute(final JobExecutionContext ctx) throws JobExecutionException {
        final JobDataMap data = ctx.getJobDetail().getJobDataMap();
        try {
            // Paired with endDoPrivileged in the finally block, so privileged mode ends whether
            // the check succeeds or throws.
            SecurityUtils.startDoPrivileged();
         
            final SessionFactory sessionFactory = (SessionFactory) context.getBean(SESSION_FACTORY);
            final UrlHealthAlerter alerter = (UrlHealthAlerter) context.getBean(URL_HEALTH_ALERTER);
            final String alertDefinitionId = (String) data.get(ALERT_DEFINITION_ID);

            JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                public Object doInJcr(Session session) throws IOException, RepositoryException {
                    try {
                        alerter.testDefinition(alertDefinitionId);
                    } catch (AccessException e) {
                        throw new RuntimeException(e);
                    } catch (NotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.warn("Could not execute URL health job.", e);
            // Every failure, such as a missing bean or an unknown definition id, is logged and
            // reported to Quartz rather than swallowed.
            throw new JobExecutionException(e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }
}
