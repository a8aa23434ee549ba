package com.garletia.common.deployment.strategy;

import com.garletia.common.deployment.Deployer;

import java.io.InputStream;
import java.util.Map;

/**
 * Spreads a deployment, keyed by server id, across one Deployer; the result is keyed by the same
 * server ids as the input.
 */
public interface DeploymentStrategy {

    /**
     * @return the deployer that is going to be impacted by this strategy
     */
    public Deployer getDeployer();

    /**
     * @return a Map(serverId, Map (artifact name, exception))
     */
    public Map<String, Map<String, Exception>> deploy(Map<String, Map<String, InputStream>> deployment);

    /**
     * @return a Map(serverId, Map (artifact name, exception))
     */
    public Map<String, Map<String, Exception>> redeploy(Map<String, Map<String, InputStream>> deployment);

    /**
     * @return a Map(serverId, Map (artifact name, exception))
     */
    public Map<String, Map<String, Exception>> undeploy(Map<String, Map<String, InputStream>> deployment);
}
