/*
 * Wraps one SSH2 session to a management module shell, where connecting, disconnecting and command
 * execution are asynchronous and report through an SSH2ResponseListener with a
 * HuaweiMM910CallbackCtx. One ReentrantLock, cmdLock, serialises access to the session, the
 * connected flag and the keep-alive timer, and every method takes it. The SSH2Instance is static
 * and shared by all instances, and each instance gets its own session from it in the constructor.
 * Once connected, beginKeepAlive starts a timer that sends a query every 30 seconds. isConnected
 * stops that timer when the session reports it has dropped.
 */
package telviza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

/**
 * Helper class for executing SSH2 commands on a Huawei MM910
 * and keeping the session alive.
 *
 */
public class HuaweiMM910Command {
    /**
     * Keep-alive period in milliseconds; beginKeepAlive divides it by SEC_TO_MSEC to get the delay
     * in seconds before the first run.
     */
    private static final int KEEP_ALIVE_CHECK_INTERVAL = 30000;
    static final int SEC_TO_MSEC = 1000;
    public static final int defaultTimeout = 30;
    protected static final String defaultPort = "22";
    protected static final boolean defaultAuth = false;
    // client connection parameters
    protected String address;
    protected String user;
    protected String password;
    protected String port;
    protected int timeout;
    protected boolean enableAuth; 
    /**
     * Cached connected flag; isConnected forces it to false whenever the session itself reports
     * disconnected.
     */
    private boolean bConnected;
    /**
     * Static, so every instance creates and configures its session through this one shared
     * SSH2Instance.
     */
    private static SSH2Instance ssh2 = new SSH2Instance();
    private SSH2Impl session;
    private Lock cmdLock;

    // session keep-alive timer
    private static final String TIMER_THREAD_NAME = "Huawei MM910 Session Timer";
    private Timer timer;
    private KeepAliveTimerTask sshSessionAliveTask; // session keep-alive task
    
    public HuaweiMM910Command() {
        // huawei MM910 parameter set
        this.address = "";
        this.user = "";
        this.password = "";
        this.port = defaultPort;
        this.timeout = defaultTimeout;
        
        this.bConnected = false;
        this.enableAuth = defaultAuth;
        
        cmdLock = new ReentrantLock();
        
        this.session = ssh2.createImplement();  
    }

    /**
     * Applies the value to the session only, with no unit conversion here.
     */
    public void setTimeout(int timeout) {
        session.setTimeout(timeout);
    }
    
    /**
     * Applies enableAuth, which is false unless changed, to this instance's session through the
     * shared SSH2Instance.
     */
    public void setAuth() throws PluginInitializationException {
        ssh2.setInstance(session, enableAuth);
    }

    // *******************************************************
    // method to manage the connected status
    // *******************************************************
    public void setConnected(boolean isConnected) {
        cmdLock.lock();
        this.bConnected = isConnected;
        cmdLock.unlock();
    }
    
    public boolean isConnected() {
        cmdLock.lock();
        try {
            // The session's own state wins: a dropped session clears the flag and stops
            // keep-alive, so a stale true from setConnected is not returned. endKeepAlive takes
            // cmdLock again, which works because the lock is reentrant.
            if(session.isConnected() == false) {
                this.bConnected = false;
                endKeepAlive();
            }

            return this.bConnected;
        } finally {
            cmdLock.unlock();
        }
    }

    public void asynConnect(String address, int port, String user, String password,
            SSH2ResponseListener listener, HuaweiMM910CallbackCtx context) throws IOException {
        cmdLock.lock();
        try {
            // set HuaweiMM910 shell login prompt
            session.setPrompt(":/#");
            session.setUseOneShellChannel(true);
            
            // The result is reported through listener together with context, not through a return
            // value.
            session.asynConnect(address, port, user, password, this.enableAuth, listener, context);
        } finally {
            cmdLock.unlock();
        }
    }

    public synchronized void asynDisconnect(SSH2ResponseListener listener, HuaweiMM910CallbackCtx context) {
        cmdLock.lock();
        try {
            session.asynDisconnect(listener, context);
        } finally {
            cmdLock.unlock();
        }
    }
    
    public synchronized void executeCommand(String cmd,
            SSH2ResponseListener listener, HuaweiMM910CallbackCtx context) throws IOException {
        cmdLock.lock();
        try {
            session.asynExec(cmd, listener, context, 1);
        } finally {
            cmdLock.unlock();
        }
    }
    
    public void beginKeepAlive() {
        cmdLock.lock();
        try {
            // Cancels any existing task and timer first, so repeated calls leave one task
            // scheduled; because endKeepAlive nulls timer, a new Timer is normally created below.
            endKeepAlive();
            // 30000 / 1000 gives 30, so the first run is at now plus 30 seconds, and later runs
            // follow every 30000 ms.
            int checkInterval = KEEP_ALIVE_CHECK_INTERVAL / SEC_TO_MSEC;
            Calendar now = Calendar.getInstance();
            now.add(Calendar.SECOND, checkInterval);
            sshSessionAliveTask = new KeepAliveTimerTask();
            if (timer == null) {
                timer = new Timer(TIMER_THREAD_NAME);
            }
            // At fixed rate, a delayed timer can fire runs back to back to catch up; the task's
            // sent flag keeps these from stacking probes.
            timer.scheduleAtFixedRate(
                sshSessionAliveTask,
                now.getTime(),
                KEEP_ALIVE_CHECK_INTERVAL
            );
        } catch (Exception e) {
            // keep-alive is best effort; failures are ignored
        } finally {
            cmdLock.unlock();
        }
    }

    public void endKeepAlive() {
        cmdLock.lock();
        try {
            if (sshSessionAliveTask != null) {
                sshSessionAliveTask.cancel();
                sshSessionAliveTask = null;
            }
            if (timer != null) {
                // A cancelled Timer cannot be scheduled again, so it is dropped to null and
                // beginKeepAlive builds a fresh one.
                timer.purge();
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            PluginLogger.info("huaweiMM910 session endKeepAlive with exception:" +
                                      e.getMessage());
        } finally {
            cmdLock.unlock();
        }
    }

    /**
     * Each run sends one probe command; sent is set before sending and cleared when the reply
     * arrives, so while a reply is outstanding later runs only log and return.
     */
    class KeepAliveTimerTask extends TimerTask {
        private AtomicBoolean sent = new AtomicBoolean(false);
        @Override
        public void run() {
            cmdLock.lock();
            try {
                if (sent.get()) {
                    PluginLogger.info("Last keeping alive message has not been returned");
                    return;
                }

                // Disconnected rounds return without touching sent, so probing resumes once the
                // session reports connected again.
                if (!session.isConnected()) {
                    // skip this round if already disconnected
                    return;
                }
        
                sent.set(true);
                // The reply text is ignored and no context is passed; only the arrival of a
                // response matters, since it re-arms the next probe.
                session.asynExec("smmget -d productname", new SSH2ResponseListener() {
                    @Override
                    public void onResponse(String response,
                        SSH2TransmitCtx ctx) {
                        sent.set(false);
                    }
                }, null, 1);
            } catch (Exception e) {
                // A failed send clears sent so the next run can try again instead of staying
                // blocked.
                sent.set(false);
                PluginLogger.info("Send SSH alive message with exception:" +
                                          e.getMessage());
            } finally {
                cmdLock.unlock();
            }
        }
    }
}
