/*
 * Stand-in for the host platform's script manager.
 */
package org.mule.galaxy.script;

/**
 * Runs administration scripts inside the running server.
 */
public interface ScriptManager {

    /**
     * Runs the script and returns its result as text ("null" when it returns nothing). A failing
     * script throws its runtime exception to the caller.
     */
    String execute(String script);
}
