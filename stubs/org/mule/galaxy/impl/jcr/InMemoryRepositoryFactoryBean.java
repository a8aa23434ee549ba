/*
 * Stand-in for the host platform's repository: an Apache Jackrabbit repository held in memory.
 */
package org.mule.galaxy.impl.jcr;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;

import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

/**
 * Starts a Jackrabbit repository from a repository configuration that keeps everything in memory,
 * with its home in a new temporary folder, and registers the node types of a CND file. The
 * repository is shut down and its home deleted when the context closes, so nothing outlives the
 * JVM.
 */
public class InMemoryRepositoryFactoryBean implements FactoryBean<Repository>, InitializingBean, DisposableBean {

    private final Log logger = LogFactory.getLog(getClass());

    private Resource configuration;
    private Resource nodeTypes;
    private File home;
    private RepositoryImpl repository;

    public void afterPropertiesSet() throws Exception {
        home = Files.createTempDirectory("repository").toFile();
        InputStream config = configuration.getInputStream();
        try {
            repository = RepositoryImpl.create(RepositoryConfig.create(config, home.getAbsolutePath()));
        } finally {
            config.close();
        }

        Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
        Reader cnd = new InputStreamReader(nodeTypes.getInputStream(), "UTF-8");
        try {
            CndImporter.registerNodeTypes(cnd, session);
        } finally {
            cnd.close();
            session.logout();
        }
        logger.info("Started the repository in " + home);
    }

    public void destroy() {
        repository.shutdown();
        FileUtils.deleteQuietly(home);
    }

    public Repository getObject() {
        return repository;
    }

    public Class<?> getObjectType() {
        return Repository.class;
    }

    public boolean isSingleton() {
        return true;
    }

    public void setConfiguration(Resource configuration) {
        this.configuration = configuration;
    }

    public void setNodeTypes(Resource nodeTypes) {
        this.nodeTypes = nodeTypes;
    }
}
