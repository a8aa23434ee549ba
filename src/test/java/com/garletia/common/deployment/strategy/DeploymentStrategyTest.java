/*
 * Checks that both deployment strategies, sequential and executor based, pass every server's entry
 * in the deployment map to the deployer they were built with and return results keyed by the same
 * server ids. CallersDeployer builds its result from the operation and server id, so the test can
 * tell which call produced which result. The last part checks that an exception thrown by the
 * deployer reaches the caller, nested inside other exceptions, and that destroy shuts down the
 * executor.
 */
package com.garletia.common.deployment.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.common.deployment.Deployer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class DeploymentStrategyTest {

    /**
     * The caller's deployer: server "s2" reports a failed artifact named after the call, server
     * "down" throws.
     */
    private static class CallersDeployer implements Deployer {
        public Map<String, Exception> deploy(String id, Map<String, InputStream> deployment) {
            return note("deploy " + id);
        }

        public Map<String, Exception> undeploy(String id, Map<String, InputStream> deployment) {
            return note("undeploy " + id);
        }

        public Map<String, Exception> redeploy(String id, Map<String, InputStream> deployment) {
            return note("redeploy " + id);
        }

        /**
         * For "redeploy s2" this returns {"app.zip" -> Exception("redeploy s2")}; for "deploy
         * down" it throws; for s1 and s3 it returns an empty map.
         */
        private Map<String, Exception> note(String call) {
            if (call.endsWith("down")) {
                throw new IllegalStateException(call);
            }
            return call.endsWith("s2") ? Collections.singletonMap("app.zip", new Exception(call))
                : Collections.<String, Exception>emptyMap();
        }
    }

    @Test
    public void eachServerGoesToTheCallersDeployer() throws Exception {
        Map<String, Map<String, InputStream>> deployment = new HashMap<String, Map<String, InputStream>>();
        for (String server : Arrays.asList("s1", "s2", "s3")) {
            deployment.put(server, Collections.<String, InputStream>emptyMap());
        }
        CallersDeployer deployer = new CallersDeployer();
        // Two threads for three servers, so at least one task waits in the executor's queue.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        for (DeploymentStrategy strategy : Arrays.asList(new SequentialDeploymentStrategy(deployer),
            new ExecutorBasedDeploymentStrategy(deployer, executor))) {
            for (String operation : Arrays.asList("deploy", "redeploy", "undeploy")) {
                Map<String, Map<String, Exception>> results = operation.equals("deploy") ? strategy.deploy(deployment)
                    : operation.equals("redeploy") ? strategy.redeploy(deployment) : strategy.undeploy(deployment);
                // Every server gets a result entry, including those whose map is empty.
                assertEquals(deployment.keySet(), results.keySet());
                assertTrue(results.get("s1").isEmpty());
                // The message is built by the deployer from the call, so a strategy that invoked
                // the wrong operation would not match here.
                assertEquals(operation + " s2", results.get("s2").get("app.zip").getMessage());
            }
        }

        ExecutorBasedDeploymentStrategy concurrent = new ExecutorBasedDeploymentStrategy(deployer, executor);
        // Adds a server whose deployer call throws instead of returning results.
        deployment.put("down", Collections.<String, InputStream>emptyMap());
        try {
            concurrent.deploy(deployment);
            fail("the deployer's failure was not passed on");
        } catch (RuntimeException e) {
            // The deployer's IllegalStateException sits two causes below the RuntimeException the
            // strategy throws.
            assertEquals("deploy down", e.getCause().getCause().getMessage());
        }
        // destroy runs last because it shuts down the executor that the earlier executor-based
        // strategy also used.
        concurrent.destroy();
        assertTrue(executor.isShutdown());
    }
}
