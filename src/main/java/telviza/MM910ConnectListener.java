/*
 * Connects to the management module over SSH and checks that it answers as the expected chassis. A
 * phase field moves from connection to model number, shelf serial number and MAC address, with one
 * command per reply, and each reply fills a field of the node. A missing marker, or an empty
 * serial or MAC, stores an exception, switches to DISCONNECT and closes the session; the
 * disconnect reply then reports that exception. On success the session is marked connected,
 * keep-alive starts and the handler receives true. start() begins a run and resets the phase.
 */
package telviza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class MM910ConnectListener implements SSH2ResponseListener {
    TelviZaImpl node;
    NodeCommEventHandler nceh;
    /**
     * Shared by start() and every callback; it decides how the next reply is read.
     */
    ConnectPhase phase = ConnectPhase.GET_CONNECTION;
    /**
     * Failure recorded before disconnecting and reported only once the disconnect reply arrives.
     */
    Throwable exp;
    MM910ConnectListener(TelviZaImpl newNode,NodeCommEventHandler newNceh)
    {
        node = newNode;
        nceh = newNceh;
    }
    void start(){
        phase = ConnectPhase.GET_CONNECTION;
        // The context carries the node and the handler and comes back as ctx.userObj in
        // onResponse.
        HuaweiMM910CallbackCtx context = new HuaweiMM910CallbackCtx();
        try {
            context.node = node;
            context.callerCallback = nceh;
            // The configured timeout is multiplied by SEC_TO_MSEC, so it is taken as seconds, e.g. 30
            // becomes 30000.
            node.sshCommand.setTimeout(node.sshCommand.timeout * HuaweiMM910Command.SEC_TO_MSEC);
            node.sshCommand.setAuth();
            // The port is kept as a string and parsed here; a non-numeric port throws, and the
            // catch below reports it as a communication failure.
            node.sshCommand.asynConnect(node.sshCommand.address,
                    Integer.parseInt(node.sshCommand.port),
                    node.sshCommand.user,
                    node.sshCommand.password,
                    this,
                    context
            );
        } catch (Exception e) {
            nceh.handleEvent(null, new PluginCommunicationException(e.getMessage()));
        }
    }

    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {
        HuaweiMM910CallbackCtx context = (HuaweiMM910CallbackCtx)(ctx.userObj);
        NodeCommEventHandler nech = context.callerCallback;
        try {
            // The first error closes the session and keeps the error; an error during that
            // disconnect reports the stored failure instead of sending another disconnect.
            if (ctx.error != null) {
                this.node.sshCommand.setConnected(false);
                if (phase != ConnectPhase.DISCONNECT) {
                    this.exp = ctx.error;
                    this.phase = ConnectPhase.DISCONNECT;
                    this.node.sshCommand.asynDisconnect(this, context);
                } else {
                    if(this.exp != null){
						// Failures raised by the device checks keep their type; other errors are
						// wrapped as communication exceptions.
						if (this.exp instanceof PluginOperationFailedException) {
							nech.handleEvent(null,
									this.exp);
						}else{
							nech.handleEvent(null, new PluginCommunicationException(this.exp.getMessage()));
						}
                    } else {
						nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                    }
                }
                return;
            }
            switch (this.phase){
                // The first reply answers the connect itself, so it only triggers the model query.
                case GET_CONNECTION:
                    this.phase = ConnectPhase.GET_MODEL_NUMBER;
                    this.node.sshCommand.executeCommand("smmget -l smm -t fru -d productpartmodelnumber", this, context);
                    break;
                case GET_MODEL_NUMBER:
                    if (response.contains(MM910Result.CHASSIS_MODEL_NUMBER)) {
                        this.phase = ConnectPhase.GET_SERIAL_NUMBER;
                        // The value is the text after the marker up to the line end, trimmed.
                        this.node.modelNumber = MM910Result.getSimpleStringResult(response, MM910Result.CHASSIS_MODEL_NUMBER);
                        this.node.sshCommand.executeCommand("smmget -l shelf -t fru -d shelfall", this, context);
                    } else {
						this.exp = new PluginOperationFailedException("This is not a Huawei MM910 device");
						this.phase = ConnectPhase.DISCONNECT;
						this.node.sshCommand.asynDisconnect(this, context);
                    }
                    break;
                case GET_SERIAL_NUMBER:
                    if (response.contains(MM910Result.SERIAL_NUMBER)) {
                        this.phase = ConnectPhase.GET_MAC;
                        this.node.serialNumber = MM910Result.getSimpleStringResult(response, MM910Result.SERIAL_NUMBER);
                        //fill in device model
                        this.node.deviceModel = "Huawei " + MM910Result.getSimpleStringResult(response, MM910Result.Device_MODEL);
                        this.node.sshCommand.executeCommand("smmget -l smm -t front -d ethmacget", this, context);
                    } else {
						this.exp = new PluginOperationFailedException("This is not a Huawei MM910 device");
						this.phase = ConnectPhase.DISCONNECT;
						this.node.sshCommand.asynDisconnect(this, context);
                    }
                    break;
                case GET_MAC:
                    if (response.contains(MM910Result.MAC_ADRESS)) {
                        this.node.macAdress = MM910Result.getSimpleStringResult(response, MM910Result.MAC_ADRESS);
                        // A missing field comes back as an empty string, so an empty serial or MAC
                        // is treated as the wrong device.
                        if(this.node.serialNumber.length() <= 0 || this.node.macAdress.length() <= 0) {
							this.exp = new PluginOperationFailedException("This is not a Huawei MM910 device");
							this.phase = ConnectPhase.DISCONNECT;
							this.node.sshCommand.asynDisconnect(this, context);
                        }else{
                            // Keep-alive starts only after every check has passed.
                            this.node.sshCommand.setConnected(true);
                            this.node.sshCommand.beginKeepAlive();
							nech.handleEvent(true, null);
                        }
                    } else {
						this.exp = new PluginOperationFailedException("This is not a Huawei MM910 device");
						this.phase = ConnectPhase.DISCONNECT;
						this.node.sshCommand.asynDisconnect(this, context);
                    }

                    break;
                case DISCONNECT:
                    // A clean disconnect reply reports the stored failure as an operation failure,
                    // whatever its original type.
                    nech.handleEvent(null, new PluginOperationFailedException(exp.getMessage()));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception from parsing or sending ends the run as an operation failure.
            PluginLogger.error("Node address:[" + this.node.sshCommand.address + "], " + 
                    "Unexpected response: " + response);
            nech.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }
}
