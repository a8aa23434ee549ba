/*
 * Stand-in for the host platform's start: it loads the host's context with the agent stand-in and
 * the console's context, signs in the administrator, installs the console plug-in, serves HTTP and
 * lets the console's startup script run.
 */
package org.mule.galaxy.impl.boot;

import java.util.Collections;

import javax.servlet.Servlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.impl.plugin.AbstractPlugin;
import org.mule.galaxy.impl.security.UserManagerImpl;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

import com.garletia.common.util.StartupScriptRunner;

/**
 * Starts the console and runs until stopped. The HTTP port is the system property
 * "console.port" (8080 by default): chart images are served at /chart, live logs at /log.
 */
public class HostMain {

    private static final Log log = LogFactory.getLog(HostMain.class);

    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = start();

        Server server = new Server(Integer.getInteger("console.port", 8080));
        ServletContextHandler handler = new ServletContextHandler();
        if (context.containsBean("chartRendererController")) {
            StaticWebApplicationContext web = new StaticWebApplicationContext();
            web.setParent(context);
            web.registerSingleton("handlerMapping", SimpleUrlHandlerMapping.class, new MutablePropertyValues()
                .add("urlMap", Collections.singletonMap("/chart", "chartRendererController")));
            handler.addServlet(new ServletHolder(new DispatcherServlet(web)), "/chart");
        }
        if (context.containsBean("logService")) {
            handler.addServlet(new ServletHolder((Servlet) context.getBean("logService")), "/log");
        }
        server.setHandler(handler);
        server.start();
        log.info("Console started on port " + server.getURI().getPort() + ".");

        ((StartupScriptRunner) context.getBean("startupScriptRunner")).runScript();
        server.join();
    }

    /**
     * Loads the contexts, signs the administrator in on this thread and installs the console on a
     * fresh repository, which holds an empty "/Default Workspace" as the host's first start leaves it.
     */
    public static ClassPathXmlApplicationContext start() throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
            "host-context.xml", "agent-context.xml", "console-context.xml");
        context.registerShutdownHook();

        UserManager userManager = (UserManager) context.getBean("userManager");
        SecurityUtils.setCurrentUser(userManager.getUserByUsername(UserManagerImpl.ADMIN));

        Registry registry = (Registry) context.getBean("registry");
        try {
            registry.getItemByPath("/Default Workspace");
        } catch (NotFoundException e) {
            registry.newItem("/", "Default Workspace");
        }
        ((AbstractPlugin) context.getBean("consolePlugin")).install();
        return context;
    }
}
