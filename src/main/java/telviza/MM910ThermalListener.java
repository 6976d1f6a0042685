/*
 * Turns a temperature reply into ThermalMeasurementData. The first space token on the second
 * "\r\n"-separated line is parsed as a float and truncated toward zero. That one value fills
 * current, average, minimum and maximum.
 */
package telviza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class MM910ThermalListener implements SSH2ResponseListener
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
			String ret = MM910Result.getLastResultByIndex(response, "", 1);
			
			// Empty when the reply has fewer than two lines or the second line starts with a
			// space.
			if(ret.length() > 0) {
				ThermalMeasurementData thermal = new ThermalMeasurementData();
				// The int cast truncates, so "23.7" gives 23 and "-0.5" gives 0; a non-numeric
				// token throws and is caught below.
				thermal.currentValue = (int)Float.parseFloat(ret);
				// One sample serves as average, minimum and maximum, since only a single reading
				// is taken.
				thermal.avgValue = thermal.currentValue;
				thermal.minValue = thermal.currentValue;
				thermal.maxValue = thermal.currentValue;
				nech.handleEvent(thermal, null);
			}else{
				PluginLogger.error("Node address:[" + node.sshCommand.address + "], MM910 thermal response data:" + response);
				nech.handleEvent(null,
						new PluginOperationFailedException(
							"Can not get node thermal data, unknow reason"));
			}
		}catch(Exception e){
			// Parse failures are reported as operation failures, unlike the transport errors
			// above, which are communication exceptions.
			PluginLogger.error("Node address:[" + node.sshCommand.address + "], " + 
            		"Can not get node thermal data, unknow reason, " + e.getClass() + ", " + e.getMessage());
			nech.handleEvent(null, 
        			new PluginOperationFailedException("Can not get node thermal data, unknow reason, " + e.getClass() + ", " + e.getMessage()));
		}		
	}
}
