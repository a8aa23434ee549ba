/*
 * Runs each deploy, redeploy or undeploy one server at a time on the calling thread. For every
 * server id, in the map's iteration order, it calls the shared Deployer and stores the returned
 * map under that id. An exception from the Deployer stops the loop and propagates, so later
 * servers are not processed and no partial map is returned.
 */
package com.garletia.common.deployment.strategy;

import com.garletia.common.deployment.Deployer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class SequentialDeploymentStrategy extends AbstractDeploymentStrategy {

    public SequentialDeploymentStrategy(Deployer deployer) {
        super(deployer);
    }

    @Override
    public Map<String, Map<String, Exception>> deploy(Map<String, Map<String, InputStream>> deployment) {
        // Keyed by server id; an empty deployment yields an empty map.
        Map<String, Map<String, Exception>> allResults = new HashMap<String, Map<String, Exception>>();
        for (Entry<String, Map<String, InputStream>> entry : deployment.entrySet()) {
            String serverID = entry.getKey();
            allResults.put(serverID, getDeployer().deploy(serverID, entry.getValue()));
        }
        return allResults;
    }

    /**
     * Same loop as deploy, calling the Deployer's redeploy.
     */
    @Override
    public Map<String, Map<String, Exception>> redeploy(Map<String, Map<String, InputStream>> deployment) {
        Map<String, Map<String, Exception>> allResults = new HashMap<String, Map<String, Exception>>();
        for (Entry<String, Map<String, InputStream>> entry : deployment.entrySet()) {
            String serverID = entry.getKey();
            allResults.put(serverID, getDeployer().redeploy(serverID, entry.getValue()));
        }
        return allResults;
    }

    /**
     * Same loop as deploy, calling the Deployer's undeploy.
     */
    @Override
    public Map<String, Map<String, Exception>> undeploy(Map<String, Map<String, InputStream>> deployment) {
        Map<String, Map<String, Exception>> allResults = new HashMap<String, Map<String, Exception>>();
        for (Entry<String, Map<String, InputStream>> entry : deployment.entrySet()) {
            String serverID = entry.getKey();
            allResults.put(serverID, getDeployer().undeploy(serverID, entry.getValue()));
        }
        return allResults;
    }
}
