/*
 * Turns the reply to a power query into an InstantaneousPowerData reading for the caller's
 * handler. The value is the first space-separated token after the realtime power marker on the
 * first line containing it; e.g. "shelf realtime power is:1520 W" gives 1520. Transport errors
 * become communication exceptions, and parse failures become operation failures.
 */
package telviza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class MM910InstPowerListener  implements SSH2ResponseListener
{

	public void onResponse(String response, SSH2TransmitCtx ctx)
	{
		HuaweiMM910CallbackCtx context = (HuaweiMM910CallbackCtx)(ctx.userObj);
		NodeCommEventHandler nech = context.callerCallback;
		TelviZaImpl node = ((TelviZaImpl)(context.node)); 
		
		if (ctx.error != null) {
			PluginLogger.error("Node address:[" + node.sshCommand.address + "], Error occurs" + ctx.error.getMessage());
			nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
			return;
		}
		try{
			//parse
			String ret = MM910Result.getLastResultByIndex(response, MM910Result.AC_AVE, 0);
			ret = ret.trim();
			// Empty means the marker was missing or nothing followed it directly.
			if(ret.length() > 0){
				InstantaneousPowerData instantPower = new InstantaneousPowerData();
				// A non-integer token such as "1520.5" throws and is handled by the catch below.
				instantPower.data = Integer.parseInt(ret);
				nech.handleEvent(instantPower, null);
			}else{
				PluginLogger.error("Node address:[" + node.sshCommand.address + "], MM910 power response data:" + response);
				nech.handleEvent(null,
								new PluginOperationFailedException(
										"Can not get node instantaneous power data, unknow reason"));
			}
		}catch(Exception e){
			PluginLogger.error("Node address:[" + node.sshCommand.address + "], " + 
            		"Can not get node instantaneous power data, unknow reason, " + e.getClass() + ", " + e.getMessage());
			nech.handleEvent(null, 
        			new PluginOperationFailedException("Can not get node instantaneous data, unknow reason, " + e.getClass() + ", " + e.getMessage()));
		}

	}

}
