// Replaces the SSH2 library (not served by any registry) on JSch, with only the members the plug-in calls.
package ni.ssh2lib;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One SSH session with one interactive shell channel. Every asyn* call is queued on this
 * session's own worker thread, run in call order, and answered there exactly once.
 */
public class SSH2Impl {
    JSch jsch;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SSH2 session worker");
        t.setDaemon(true);
        return t;
    });
    private volatile int timeout = 30000;
    private volatile String prompt = "#";
    private volatile Session session;
    private volatile ChannelShell channel;
    private InputStream in;
    private OutputStream out;

    SSH2Impl(JSch jsch) {
        this.jsch = jsch;
    }

    /** Milliseconds, for connecting and for each reply. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /** Commands always share the one shell channel here, the only mode the callers ask for. */
    public void setUseOneShellChannel(boolean useOneShellChannel) {
    }

    public boolean isConnected() {
        Session s = session;
        ChannelShell c = channel;
        return s != null && s.isConnected() && c != null && c.isConnected();
    }

    public void asynConnect(String host, int port, String user, String password, boolean enableAuth,
            SSH2ResponseListener listener, Object userObj) throws IOException {
        submit(listener, userObj, () -> {
            close();
            Session s = jsch.getSession(user, host, port);
            s.setPassword(password);
            s.setConfig("StrictHostKeyChecking", enableAuth ? "yes" : "no");
            session = s;
            s.connect(timeout);
            ChannelShell c = (ChannelShell) s.openChannel("shell");
            c.setPty(true);
            in = c.getInputStream();
            out = c.getOutputStream();
            channel = c;
            c.connect(timeout);
            return readPrompts(1);
        });
    }

    public void asynExec(String cmd, SSH2ResponseListener listener, Object userObj, int prompts) throws IOException {
        submit(listener, userObj, () -> {
            if (!isConnected()) {
                throw new IOException("SSH session is not connected");
            }
            out.write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return readPrompts(prompts);
        });
    }

    public void asynDisconnect(SSH2ResponseListener listener, Object userObj) {
        submit(listener, userObj, () -> {
            close();
            return "";
        });
    }

    private interface Work {
        String run() throws Exception;
    }

    private void submit(SSH2ResponseListener listener, Object userObj, Work work) {
        worker.execute(() -> {
            SSH2TransmitCtx ctx = new SSH2TransmitCtx();
            ctx.userObj = userObj;
            String response = null;
            try {
                response = work.run();
            } catch (Exception e) {
                ctx.error = e;
            }
            listener.onResponse(response, ctx);
        });
    }

    /** Reads what the shell sends until the prompt has appeared the given number of times. */
    private String readPrompts(int prompts) throws IOException, InterruptedException {
        StringBuilder text = new StringBuilder();
        byte[] buf = new byte[4096];
        long deadline = System.currentTimeMillis() + timeout;
        int from = 0;
        int seen = 0;
        while (seen < prompts) {
            if (in.available() > 0) {
                int n = in.read(buf);
                text.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                for (int i = text.indexOf(prompt, from); i >= 0 && seen < prompts; i = text.indexOf(prompt, from)) {
                    seen++;
                    from = i + prompt.length();
                }
            } else if (!isConnected()) {
                throw new IOException("SSH channel closed");
            } else if (System.currentTimeMillis() > deadline) {
                throw new SocketTimeoutException("No prompt within " + timeout + " ms, got: " + text);
            } else {
                Thread.sleep(10);
            }
        }
        return text.toString();
    }

    private void close() {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
        channel = null;
        session = null;
    }
}
