/*
 * Contract for deploying, undeploying and redeploying a map of named input streams on one target
 * given by an id; each call returns a string-keyed map of exceptions.
 */
package com.garletia.common.deployment;

import java.io.InputStream;
import java.util.Map;

public interface Deployer {

    public Map<String, Exception> deploy(String id, Map<String, InputStream> deployment);

    public Map<String, Exception> undeploy(String id, Map<String, InputStream> deployment);

    public Map<String, Exception> redeploy(String id, Map<String, InputStream> deployment);
}
