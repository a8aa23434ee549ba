/*
 * Keeps per-user SSH connection details, command profiles and server-to-profile assignments in
 * DAOs, and runs shell commands on servers using the stored details. Every lookup filters on the
 * current user's id, so each user sees only their own records. Saving follows a find, delete, save
 * sequence, which keeps at most one details record and one assignment per server, and one profile
 * per name, for each user. Commands open a new session with password or key login, wait a bounded
 * time for the result and close the session afterwards.
 */
package com.garletia.common.client;

import com.garletia.common.charts.AbstractUserIdentifiable;
import com.garletia.common.shell.SecureShellDetails;
import com.garletia.common.shell.Session;
import com.garletia.common.shell.ssh.SecureShell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mule.galaxy.Dao;
import org.mule.galaxy.ee.common.dto.CommandProfile;
import org.mule.galaxy.ee.common.rpc.SecureShellService;
import org.mule.galaxy.util.SecurityUtils;

public class SecureShellServiceImpl implements SecureShellService {

    private SecureShell secureShell;
    private Dao<SecureShellDetails> secureShellDetailsDao;
    private Dao<AssignedProfile> assignedProfileDao;
    private Dao<Profile> commandProfileDao;

    /**
     * Stored command profile: a named set of start, stop and restart commands belonging to one
     * user.
     */
    public static class Profile extends AbstractUserIdentifiable {

        private String name;
        private String startCommand;
        private String stopCommand;
        private String restartCommand;

        public Profile() {
        }

        public Profile(final String userId,
                       final String name,
                       final String startCommand,
                       final String stopCommand,
                       final String restartCommand) {
            super(userId);
            this.name = name;
            this.startCommand = startCommand;
            this.stopCommand = stopCommand;
            this.restartCommand = restartCommand;
        }

        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public String getStartCommand() {
            return startCommand;
        }

        public void setStartCommand(final String startCommand) {
            this.startCommand = startCommand;
        }

        public String getStopCommand() {
            return stopCommand;
        }

        public void setStopCommand(final String stopCommand) {
            this.stopCommand = stopCommand;
        }

        public String getRestartCommand() {
            return restartCommand;
        }

        public void setRestartCommand(final String restartCommand) {
            this.restartCommand = restartCommand;
        }
    }

    /**
     * Links one server to a profile id for one user.
     */
    public static class AssignedProfile extends AbstractUserIdentifiable {

        private String serverId;
        private String profileId;

        public AssignedProfile() {
        }

        public AssignedProfile(final String userId,
                               final String serverId,
                               final String profileId) {
            super(userId);
            this.serverId = serverId;
            this.profileId = profileId;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(final String serverId) {
            this.serverId = serverId;
        }

        public String getProfileId() {
            return profileId;
        }

        public void setProfileId(final String profileId) {
            this.profileId = profileId;
        }

        /**
         * Equality and hash use only serverId, so two assignments for the same server are equal
         * even with different users or profiles. serverId must be non-null before either method is
         * called.
         */
        public int hashCode() {
            return serverId.hashCode();
        }

        public boolean equals(final Object object) {
            if (!(object instanceof AssignedProfile)) {
                return false;
            }

            final AssignedProfile other = (AssignedProfile) object;
            return serverId.equals(other.serverId);
        }
    }

    /**
     * Dependencies arrive through these setters, and all of them must be set before any service
     * method runs.
     */
    public void setSecureShell(final SecureShell secureShell) {
        this.secureShell = secureShell;
    }

    public void setSecureShellDetailsDao(final Dao<SecureShellDetails> secureShellDetailsDao) {
        this.secureShellDetailsDao = secureShellDetailsDao;
    }

    public void setAssignedProfileDao(final Dao<AssignedProfile> assignedProfileDao) {
        this.assignedProfileDao = assignedProfileDao;
    }

    public void setCommandProfileDao(final Dao<Profile> commandProfileDao) {
        this.commandProfileDao = commandProfileDao;
    }

    @Override
    public org.mule.galaxy.ee.common.dto.SecureShellDetails getDetails(final String serverId) {
        // Returns null when the current user has no stored details for the server.
        SecureShellDetails secureShellDetails = findDetails(serverId);
        if (secureShellDetails == null) {
            return null;
        }

        final org.mule.galaxy.ee.common.dto.SecureShellDetails details = new org.mule.galaxy.ee.common.dto.SecureShellDetails();
        details.setHost(secureShellDetails.getHost());
        // The port is stored as text and parsed here: a stored "22" becomes 22, and a non-numeric
        // value throws NumberFormatException.
        details.setPort(Integer.parseInt(secureShellDetails.getPort()));
        details.setUserName(secureShellDetails.getUserName());
        details.setPassword(secureShellDetails.getPassword());
        details.setPassphrase(secureShellDetails.getPassphrase());
        details.setKey(secureShellDetails.getKey());

        return details;
    }

    /**
     * Looks up details by server id and current user. If several match, the first one the DAO
     * returns is used; null means none.
     */
    private SecureShellDetails findDetails(final String serverId) {
        final Map<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("serverId", serverId);
        criteria.put("userId", SecurityUtils.getCurrentUser().getId());

        final List<SecureShellDetails> results = secureShellDetailsDao.find(criteria);
        if (results.isEmpty()) {
            return null;
        }

        return results.iterator().next();
    }

    @Override
    public void saveDetails(final String serverId,
                            final org.mule.galaxy.ee.common.dto.SecureShellDetails secureShellDetails) {
        // The port goes in as text, so 2222 is stored as "2222", which matches the parse in
        // getDetails and execute.
        final SecureShellDetails details = new SecureShellDetails(
                serverId,
                SecurityUtils.getCurrentUser().getId(),
                secureShellDetails.getHost(),
                String.valueOf(secureShellDetails.getPort()),
                secureShellDetails.getUserName()
        );

        details.setPassword(secureShellDetails.getPassword());
        details.setPassphrase(secureShellDetails.getPassphrase());
        details.setKey(secureShellDetails.getKey());

        // The earlier record for this server and user is deleted first, so the save leaves only
        // one.
        deleteDetails(serverId);

        try {
            secureShellDetailsDao.save(details);
        } catch (final Exception e) {
            // DAO failures are wrapped unchecked because this method declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized on this service so that two deletes do not interleave their find and delete
     * steps; a missing record is a no-op.
     */
    protected synchronized void deleteDetails(final String serverId) {
        final SecureShellDetails previous = findDetails(serverId);
        if (previous != null) {
            secureShellDetailsDao.delete(previous.getId());
        }
    }

    @Override
    public void validate(final org.mule.galaxy.ee.common.dto.SecureShellDetails details) throws IOException {
        final Session session;
        // A non-null password selects password login; otherwise the key and its passphrase are
        // passed, even when the passphrase is null.
        if (details.getPassword() != null) {
            session = secureShell.newSession(details.getHost(), details.getPort(), details.getUserName(), details.getPassword());
        } else {
            session = secureShell.newSession(details.getHost(), details.getPort(), details.getUserName(), details.getPassphrase(),
                                             details.getKey());
        }
        session.close();
    }

    @Override
    public Result execute(final String serverId,
                          final String command) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        // Without stored details for this user and server there is nothing to connect with, so the
        // call fails with IOException.
        final SecureShellDetails secureShellDetails = findDetails(serverId);
        if (secureShellDetails == null) {
            throw new IOException("No secure shell details for server " + serverId + ".");
        }

        final Session session;
        if (secureShellDetails.getPassword() != null) {
            session = secureShell.newSession(secureShellDetails.getHost(), Integer.parseInt(secureShellDetails.getPort()), secureShellDetails.getUserName(), secureShellDetails.getPassword());
        } else {
            session = secureShell.newSession(secureShellDetails.getHost(), Integer.parseInt(secureShellDetails.getPort()), secureShellDetails.getUserName(), secureShellDetails.getPassphrase(),
                                             secureShellDetails.getKey());
        }

        try {
            final Session.Execution execution = session.execute(command);
            // Waits at most 10 seconds; a longer-running command ends the call with
            // TimeoutException, and the finally block still closes the session.
            final Session.Execution.Result result = execution.get(10, TimeUnit.SECONDS);

            // Both output streams are read only after the command has finished, and each is split
            // into lines.
            return new Result(result.getExitCode(), extractLines(result.getStandardOutput()), extractLines(result.getErrorOutput()));
        } finally {
            session.close();
        }
    }

    /**
     * Reads the stream line by line, using the platform default charset, into a list.
     */
    private List<String> extractLines(final InputStream inputStream) {
        final List<String> lines = new LinkedList<String>();

        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        while (true) {
            final String line;
            try {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                lines.add(line);
            } catch (final IOException ignore) {
                // a read error ends reading with the lines read so far
                break;
            }
        }

        return lines;
    }

    /**
     * Same lookup as findDetails but over assignments; returns null when the current user has none
     * for the server.
     */
    protected final AssignedProfile findAssignedProfile(final String serverId) {
        final Map<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("serverId", serverId);
        criteria.put("userId", SecurityUtils.getCurrentUser().getId());

        final List<AssignedProfile> results = assignedProfileDao.find(criteria);
        if (results.isEmpty()) {
            return null;
        }

        return results.iterator().next();
    }

    @Override
    public String getAssignedProfile(final String serverId) {
        // Returns only the profile id, or null when nothing is assigned.
        final AssignedProfile result = findAssignedProfile(serverId);
        if (result == null) {
            return null;
        }

        return result.getProfileId();
    }

    @Override
    public void setAssignedProfile(final String serverId,
                                   final String commandProfileId) {
        final AssignedProfile assignedProfile = new AssignedProfile(
                SecurityUtils.getCurrentUser().getId(),
                serverId,
                commandProfileId
        );

        try {
            // Any earlier assignment for this server is removed before the new one is saved, so a
            // user has at most one per server.
            final AssignedProfile previous = findAssignedProfile(serverId);
            if (previous != null) {
                assignedProfileDao.delete(previous.getId());
            }
            assignedProfileDao.save(assignedProfile);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<CommandProfile> getProfiles() {
        final Map<String, Object> criteria = new HashMap<String, Object>();
        // Lists every profile the current user owns, converted to DTOs in the order the DAO
        // returns them.
        criteria.put("userId", SecurityUtils.getCurrentUser().getId());

        final List<Profile> results = commandProfileDao.find(criteria);
        final List<CommandProfile> profiles = new ArrayList<CommandProfile>(results.size());

        for (final Profile profile : results) {
            profiles.add(toDto(profile));
        }

        return profiles;
    }

    /**
     * Profiles are found by name within the current user, so the name acts as the key for each
     * user.
     */
    private Profile findCommandProfile(final String profileName) {
        final Map<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("name", profileName);
        criteria.put("userId", SecurityUtils.getCurrentUser().getId());

        final List<Profile> results = commandProfileDao.find(criteria);
        if (results.isEmpty()) {
            return null;
        }

        return results.iterator().next();
    }

    @Override
    public CommandProfile getProfile(final String profileName) {
        final Profile commandProfile = findCommandProfile(profileName);
        if (commandProfile == null) {
            return null;
        }

        return toDto(commandProfile);
    }

    /**
     * Maps the name and the three commands; the owner's user id is not carried into the DTO.
     */
    private CommandProfile toDto(final Profile profile) {
        return new CommandProfile(
                profile.getName(),
                profile.getStartCommand(),
                profile.getStopCommand(),
                profile.getRestartCommand()
        );
    }

    @Override
    public void saveProfile(final CommandProfile profile) {
        final Profile commandProfile = new Profile(
                SecurityUtils.getCurrentUser().getId(),
                profile.getName(),
                profile.getStartCommand(),
                profile.getStopCommand(),
                profile.getRestartCommand()
        );

        try {
            // Deleting by name first makes a save with an existing name replace that profile
            // rather than add a second one.
            deleteProfile(profile.getName());
            commandProfileDao.save(commandProfile);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteProfile(final String profileName) {
        final Profile previous = findCommandProfile(profileName);
        if (previous != null) {
            commandProfileDao.delete(previous.getId());
        }
    }
}
