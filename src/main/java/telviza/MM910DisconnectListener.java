/*
 * Handles the reply to a disconnect: it marks the session disconnected, stops keep-alive and
 * always reports success to the caller, even on error.
 */
package telviza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class MM910DisconnectListener implements SSH2ResponseListener{

    public MM910DisconnectListener()
    {

    }

    public void onResponse(String response, SSH2TransmitCtx ctx)
    {
        HuaweiMM910CallbackCtx context = (HuaweiMM910CallbackCtx)(ctx.userObj);
        NodeCommEventHandler nech = context.callerCallback;
        TelviZaImpl node = ((TelviZaImpl)(context.node)); 

        node.sshCommand.setConnected(false);
        if(ctx.error != null){
            // A disconnect error is only logged and does not change the reported outcome.
            PluginLogger.info("MM910 disconnect error:"+ctx.error.getMessage());
        }
        node.sshCommand.endKeepAlive();
        nech.handleEvent(true, null);
    }
}
