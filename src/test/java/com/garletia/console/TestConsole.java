package com.garletia.console;

import org.mule.galaxy.impl.boot.HostMain;
import org.mule.galaxy.impl.security.UserManagerImpl;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the console as the host main does, on a fresh repository, with the administrator signed
 * in on the calling thread. Close the context after the test class.
 */
public final class TestConsole {

    private TestConsole() {
    }

    public static ClassPathXmlApplicationContext start() throws Exception {
        return HostMain.start();
    }

    public static void signInAdmin(ApplicationContext context) {
        UserManager userManager = (UserManager) context.getBean("userManager");
        SecurityUtils.setCurrentUser(userManager.getUserByUsername(UserManagerImpl.ADMIN));
    }
}
