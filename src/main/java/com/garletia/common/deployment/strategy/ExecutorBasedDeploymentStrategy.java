/*
 * Runs a deploy, redeploy or undeploy on many servers in parallel. Each server's entry becomes one
 * task on the supplied executor, which calls the shared Deployer and stores the result under that
 * server id. The calling thread then blocks in waitForCompletion until each task's future has been
 * taken, and returns the collected map. When the container disposes of the bean, the executor is
 * shut down.
 */
package com.garletia.common.deployment.strategy;

import com.garletia.common.deployment.Deployer;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.springframework.beans.factory.DisposableBean;

public class ExecutorBasedDeploymentStrategy extends AbstractDeploymentStrategy implements DisposableBean {
    private final ExecutorService executor;

    public ExecutorBasedDeploymentStrategy(Deployer deployer, ExecutorService executor) {
        super(deployer);
        this.executor = executor;
    }

    /**
     * Overridable hook. A new service for each call gives each operation its own queue of finished
     * futures, so concurrent calls never take each other's results.
     */
    protected CompletionService<Void> createCompletionService(Executor executor) {
        return new ExecutorCompletionService<Void>(executor);
    }

    /**
     * Takes exactly elements finished futures in completion order and calls get on each, so an
     * exception thrown by a task surfaces here. The first failure ends the wait and is rethrown
     * wrapped in a RuntimeException, without waiting for tasks still running. On interrupt, the
     * flag is restored and the method returns early, so the caller may get only part of the
     * results.
     */
    protected final void waitForCompletion(CompletionService<?> completionService, int elements) {
        try {
            for (int i = 0; i < elements; i++) {
                Future<?> result = completionService.take();
                result.get();
            }
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Map<String, Map<String, Exception>> deploy(final Map<String, Map<String, InputStream>> deployment) {
        CompletionService<Void> completionService = createCompletionService(executor);
        // filled concurrently by the submitted tasks
        final Map<String, Map<String, Exception>> allResults = Collections.synchronizedMap(new HashMap<String, Map<String, Exception>>());
        // One task per server id, with the entry captured by the Callable. An empty deployment
        // submits nothing, waits for zero futures and returns an empty map.
        for (final Map.Entry<String, Map<String, InputStream>> entry : deployment.entrySet()) {
            completionService.submit(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    String serverId = entry.getKey();
                    allResults.put(serverId, getDeployer().deploy(serverId, entry.getValue()));
                    return null;
                }
            });
        }
        // The count must equal the number of submitted tasks, or take blocks waiting for a future
        // that never arrives.
        waitForCompletion(completionService, deployment.size());
        return allResults;
    }

    /**
     * Same flow as deploy, calling the Deployer's redeploy for each server.
     */
    @Override
    public Map<String, Map<String, Exception>> redeploy(final Map<String, Map<String, InputStream>> deployment) {
        CompletionService<Void> completionService = createCompletionService(executor);
        // filled concurrently by the submitted tasks
        final Map<String, Map<String, Exception>> allResults = Collections.synchronizedMap(new HashMap<String, Map<String, Exception>>());
        for (final Map.Entry<String, Map<String, InputStream>> entry : deployment.entrySet()) {
            completionService.submit(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    String serverId = entry.getKey();
                    allResults.put(serverId, getDeployer().redeploy(serverId, entry.getValue()));
                    return null;
                }
            });
        }
        waitForCompletion(completionService, deployment.size());
        return allResults;
    }

    /**
     * Same flow as deploy, calling the Deployer's undeploy for each server.
     */
    @Override
    public Map<String, Map<String, Exception>> undeploy(final Map<String, Map<String, InputStream>> deployment) {
        CompletionService<Void> completionService = createCompletionService(executor);
        // filled concurrently by the submitted tasks
        final Map<String, Map<String, Exception>> allResults = Collections.synchronizedMap(new HashMap<String, Map<String, Exception>>());
        for (final Map.Entry<String, Map<String, InputStream>> entry : deployment.entrySet()) {
            completionService.submit(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    String serverId = entry.getKey();
                    allResults.put(serverId, getDeployer().undeploy(serverId, entry.getValue()));
                    return null;
                }
            });
        }
        waitForCompletion(completionService, deployment.size());
        return allResults;
    }

    @Override
    public void destroy() throws Exception {
        // Called by the Spring container on disposal; shutdownNow interrupts tasks in progress and
        // drops those not yet started.
        executor.shutdownNow();
    }
}
