// Replaces the SSH2 library (not served by any registry) on JSch, with only the members the plug-in calls.
package ni.ssh2lib;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

/**
 * Holds the one JSch that sessions without host authentication share.
 */
public class SSH2Instance {
    private final JSch jsch = new JSch();

    public SSH2Impl createImplement() {
        return new SSH2Impl(jsch);
    }

    /**
     * With enableAuth the session gets a JSch that knows only the hosts in ~/.ssh/known_hosts (a
     * missing file knows none), so the shared one never writes that file. Without it any host key
     * is taken (see SSH2Impl.asynConnect).
     */
    public void setInstance(SSH2Impl impl, boolean enableAuth) {
        impl.jsch = jsch;
        if (enableAuth) {
            impl.jsch = new JSch();
            try {
                impl.jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            } catch (JSchException e) {
                throw new IllegalStateException("Cannot read known_hosts: " + e.getMessage(), e);
            }
        }
    }
}
