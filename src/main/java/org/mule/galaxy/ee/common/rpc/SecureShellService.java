package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.RemoteService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.mule.galaxy.ee.common.dto.CommandProfile;
import org.mule.galaxy.ee.common.dto.SecureShellDetails;

/**
 * Runs commands on a server over SSH. The login details, the command profiles and the profile
 * assigned to each server are kept per user.
 */
public interface SecureShellService extends RemoteService {

    /**
     * The outcome of one command: its exit code and the lines of its standard and error output.
     */
    class Result implements IsSerializable {

        private int exit;
        private List<String> out;
        private List<String> err;

        public Result() {
        }

        public Result(int exit, List<String> out, List<String> err) {
            this.exit = exit;
            this.out = out;
            this.err = err;
        }

        public int getExit() {
            return exit;
        }

        public List<String> getOut() {
            return out;
        }

        public List<String> getErr() {
            return err;
        }
    }

    SecureShellDetails getDetails(String serverId);

    void saveDetails(String serverId, SecureShellDetails details);

    void validate(SecureShellDetails details) throws IOException;

    Result execute(String serverId, String command)
        throws IOException, InterruptedException, ExecutionException, TimeoutException;

    String getAssignedProfile(String serverId);

    void setAssignedProfile(String serverId, String commandProfileId);

    List<CommandProfile> getProfiles();

    CommandProfile getProfile(String profileName);

    void saveProfile(CommandProfile profile);

    void deleteProfile(String profileName);
}
