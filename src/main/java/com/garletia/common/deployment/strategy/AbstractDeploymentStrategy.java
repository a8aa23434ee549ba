/*
 * Base for deployment strategies; it holds the one Deployer passed in at construction and hands it
 * to subclasses through a final getter.
 */
package com.garletia.common.deployment.strategy;

import com.garletia.common.deployment.Deployer;

public abstract class AbstractDeploymentStrategy implements DeploymentStrategy {
    private final Deployer deployer;

    public AbstractDeploymentStrategy(Deployer deployer) {
        this.deployer = deployer;
    }

    public final Deployer getDeployer() {
        return deployer;
    }

}
