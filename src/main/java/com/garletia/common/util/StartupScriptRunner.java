/*
 * Runs a startup script through the ScriptManager, either on the calling thread or on a new one. A
 * relative path is resolved against a base directory, a missing file is skipped, and the script
 * runs inside a privileged block that is closed in a finally. After a successful run the file is
 * deleted unless deleteWhenFinished is cleared, so later runs find nothing.
 */
package com.garletia.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.script.ScriptManager;
import org.mule.galaxy.util.SecurityUtils;

public class StartupScriptRunner {
    private final Log logger = LogFactory.getLog(getClass());
    private ScriptManager scriptManager;
    private String scriptLocation = "init.groovy";
    private boolean deleteWhenFinished = true;

    public void runScriptAsync() {
        Runnable runnable = new Runnable() {
            public void run() {
                runScript();
            }
        };

        // run the script on a separate thread so the caller isn't blocked
        new Thread(runnable).start();
    }

    public void runScript() {
        try {
            File script = new File(scriptLocation);
            if (!script.isAbsolute()) {
                // getBaseDirectory is protected so a subclass can pick another base; by default it
                // is the working directory.
                script = new File(new File(getBaseDirectory()), scriptLocation);
            }

            if (script.exists()) {
                runScript(script);
            }
        } catch (Exception e) {
            // Read and execution failures are logged at info and swallowed, so startup goes on.
            logger.info("Error invoking startup script.", e);
        }
    }

    protected String getBaseDirectory() {
        return new File(".").getAbsolutePath();
    }

    private void runScript(File script) throws IOException, RegistryException {
        final String scriptText = FileUtils.readFileToString(script);
        try {
            SecurityUtils.startDoPrivileged();

            String result = scriptManager.execute(scriptText);
            logger.info("Invoked startup script successfully: " + result);

            // Reached only when execute did not throw, so a failed script stays on disk.
            if (deleteWhenFinished) {
                script.delete();
            }
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void setScriptLocation(String scriptLocation) {
        this.scriptLocation = scriptLocation;
    }

    public void setScriptManager(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    public boolean isDeleteWhenFinished() {
        return deleteWhenFinished;
    }

    public void setDeleteWhenFinished(boolean deleteWhenFinished) {
        this.deleteWhenFinished = deleteWhenFinished;
    }
}
