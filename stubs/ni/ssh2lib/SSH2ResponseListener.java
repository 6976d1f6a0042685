// Replaces the SSH2 library (not served by any registry) on JSch, with only the members the plug-in calls.
package ni.ssh2lib;

public interface SSH2ResponseListener {
    void onResponse(String response, SSH2TransmitCtx ctx);
}
