/*
 * Stand-in for the host platform's security helper: keeps the signed-in user and the privileged
 * mode per thread.
 */
package org.mule.galaxy.util;

import org.mule.galaxy.security.User;

/**
 * The current user is inherited by threads started from a signed-in thread. Privileged mode is a
 * per-thread counter, so privileged sections nest; while it is above zero every access check
 * passes.
 */
public final class SecurityUtils {

    private static final ThreadLocal<User> CURRENT_USER = new InheritableThreadLocal<User>();

    private static final ThreadLocal<Integer> PRIVILEGED = new ThreadLocal<Integer>() {
        protected Integer initialValue() {
            return 0;
        }
    };

    private SecurityUtils() {
    }

    /**
     * Null when nobody is signed in on this thread.
     */
    public static User getCurrentUser() {
        return CURRENT_USER.get();
    }

    /**
     * A null user signs the thread out.
     */
    public static void setCurrentUser(User user) {
        if (user == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(user);
        }
    }

    public static void startDoPrivileged() {
        PRIVILEGED.set(PRIVILEGED.get() + 1);
    }

    /**
     * An end without a matching start leaves the counter at zero.
     */
    public static void endDoPrivileged() {
        int depth = PRIVILEGED.get();
        if (depth > 0) {
            PRIVILEGED.set(depth - 1);
        }
    }

    public static boolean isPrivileged() {
        return PRIVILEGED.get() > 0;
    }

    /**
     * Runs the task on this thread in privileged mode and ends the mode again even when it throws.
     */
    public static void doPrivileged(Runnable runnable) {
        startDoPrivileged();
        try {
            runnable.run();
        } finally {
            endDoPrivileged();
        }
    }
}
