// Replaces the SSH2 library (not served by any registry) on JSch, with only the members the plug-in calls.
package ni.ssh2lib;

/**
 * What one asynchronous call hands back: the caller's own object and the error, null on success.
 */
public class SSH2TransmitCtx {
    public Object userObj;
    public Throwable error;
}
