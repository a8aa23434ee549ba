/*
 * Starts the whole console once per class through TestConsole and checks two start-up jobs against
 * it. The first test checks that the console permissions are registered and granted to the
 * signed-in user. It also checks that the plugin's upgrade step removes "/Default Workspace" only
 * when it is empty. The second test checks that the startup script runner runs a script file with
 * privilege, deletes the file after a successful run and keeps it after a failed one. Both tests
 * share one context, so items such as "/FromScript" stay in the repository for the rest of the
 * class.
 */
package com.garletia.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.common.util.StartupScriptRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConsoleStartTest {

    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        context = TestConsole.start();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void installGrantsPermissionsAndRemovesOnlyAnEmptyWorkspace() throws Exception {
        // Maps each permission id to its display name, so the test can check the wording and the
        // ids together.
        AccessControlManager acm = (AccessControlManager) context.getBean("accessControlManager");
        Map<String, String> names = new HashMap<String, String>();
        for (Permission p : acm.getPermissions()) {
            names.put(p.getId(), p.getName());
        }
        assertEquals("Files - Create", names.get("SERVER_FILES_CREATE"));
        List<String> expected = Arrays.asList("SERVER_VIEW", "SERVER_MODIFY", "SERVER_REGISTER",
            "SERVER_UNREGISTER", "SERVER_RESTART", "SERVER_FILES_CREATE", "SERVER_FILES_MODIFY", "SERVER_FILES_DELETE",
            "SERVER_FILES_VIEW", "SERVER_THREADS_KILL", "SERVER_THREADS_VIEW", "MANAGE_SERVER_GROUPS",
            "VIEW_ALERTS", "MANAGE_ALERT_DEFINITIONS", "MANAGE_ALERT_DESTINATIONS", "MANAGE_ALERT_NOTIFICATIONS");
        assertTrue(names.keySet().containsAll(expected));
        // Outside privileged mode, assertAccess throws unless the signed-in user actually holds
        // each expected permission.
        assertFalse(SecurityUtils.isPrivileged());
        for (String id : expected) {
            acm.assertAccess(id);
        }

        Registry registry = (Registry) context.getBean("registry");
        // Start-up has already removed the empty default workspace.
        assertWorkspaceGone(registry);

        ConsolePlugin plugin = (ConsolePlugin) context.getBean("consolePlugin");
        // After this call the workspace exists with one child, as the next lines read back, so
        // upgrade(0) must leave a non-empty workspace in place.
        registry.newItem("/Default Workspace", "child");
        plugin.upgrade(0);
        registry.getItemByPath("/Default Workspace").getItems().iterator().next().delete();
        // With the child deleted, upgrade(1) still keeps the now empty workspace. Only upgrade(0)
        // removes it, which the next call shows.
        plugin.upgrade(1);
        assertEquals(0, registry.getItemByPath("/Default Workspace").getItems().size());
        plugin.upgrade(0);
        assertWorkspaceGone(registry);
    }

    private void assertWorkspaceGone(Registry registry) throws Exception {
        try {
            registry.getItemByPath("/Default Workspace");
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void startupScriptRunsPrivilegedOnceAndStaysWhenItFails() throws Exception {
        StartupScriptRunner runner = (StartupScriptRunner) context.getBean("startupScriptRunner");
        File script = File.createTempFile("init", ".groovy");
        runner.setScriptLocation(script.getAbsolutePath());
        // With no current user, the script's assertAccess can pass only if the runner runs the
        // script privileged.
        SecurityUtils.setCurrentUser(null);
        try {
            FileUtils.writeStringToFile(script, "accessControlManager.assertAccess('VIEW_ALERTS')\n"
                + "registry.newItem('/', 'FromScript')");
            runner.runScript();
            // A successful run deletes the file, so the second runScript has no script to run.
            assertFalse(script.exists());
            runner.runScript();
            registry().getItemByPath("/FromScript");

            FileUtils.writeStringToFile(script, "throw new IllegalStateException('failing script')");
            // The thrown exception must not escape runScript, and the failed script is kept on
            // disk.
            runner.runScript();
            assertTrue(script.exists());
            // Privilege is dropped again even though the script threw.
            assertFalse(SecurityUtils.isPrivileged());
        } finally {
            // Puts the administrator back on this thread, because the other test runs with the
            // same context and user.
            TestConsole.signInAdmin(context);
            script.delete();
        }
    }

    private Registry registry() {
        return (Registry) context.getBean("registry");
    }
}
