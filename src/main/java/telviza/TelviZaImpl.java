/*
 * Adapts one Huawei MM910 enclosure, reached over SSH, to the plugin's node, group, monitoring and
 * control interfaces. The sshCommand field holds both the connection settings, which
 * setNodeProperties fills, and the live session, which connect opens and disconnect closes. The
 * three working data requests (ambient temperature, shelf real-time power and present blades)
 * first check that the session is up. They then pack this node and the caller's handler into a
 * callback context and pass an smmget command to sshCommand along with a listener of the matching
 * type, returning without a result of their own. Most other operations answer through the handler
 * with an unsupported-operation error, and a few answer at once with fixed or stored values.
 */
package telviza;

import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.Properties;

public class TelviZaImpl implements NodeMgmt, GroupMgmt, NodeMonitoring, NodeControl {

    /**
     * Single command object for this node. connect checks its address and port, every data request
     * checks isConnected on it, and setNodeProperties writes its address, user, password, port,
     * enableAuth and timeout fields directly.
     */
    protected HuaweiMM910Command sshCommand = new HuaweiMM910Command();
    /**
     * These fields start as empty strings. getNodeSysInfo reports serialNumber, macAdress and
     * deviceModel exactly as they stand at the time of the call.
     */
    protected String serialNumber = "";
    protected String macAdress = "";
    protected String modelNumber = "";
    protected String deviceModel = "";

    /**
     * Shared reply for each operation this node does not implement. A null handler is rejected by
     * throwing, since there would be no one to report to. Otherwise the handler receives a null
     * result with a PluginUnsupportedOperationException, and the call returns normally.
     */
    private void unSupportFunction(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        nceh.handleEvent(null, new PluginUnsupportedOperationException());
    }

    @Override
    public void getNodePowerControlPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setNodePowerControlPolicy(NodeCommEventHandler nceh, ControlPolicy cp) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void removeNodePowerControlPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setNodePowerDrawRange(NodeCommEventHandler nceh, PowerDrawRange pdr) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodePowerMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        // This check comes first, so a request made before connect has opened the session, or
        // after disconnect, is answered at once with a communication error and never reaches
        // sshCommand.
        if (!sshCommand.isConnected()) {
            nceh.handleEvent(null, new PluginCommunicationException("Connection is still not established!"));
            return;
        }

        // A fresh listener and context are made for each call. The context carries this node and
        // the caller's handler along with the command, so the listener has both available.
        MM910ThermalListener listener = new MM910ThermalListener();
        HuaweiMM910CallbackCtx context = new HuaweiMM910CallbackCtx();
        try {
            context.node = this;
            context.callerCallback = nceh;
            String cmd = "smmget -t ambient temp -d current";
            sshCommand.executeCommand(cmd, listener, context);
        } catch (Exception e) {
            nceh.handleEvent(null, new PluginCommunicationException(e.getMessage()));
        }

    }

    @Override
    public void getNodeSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getFanFailureMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (!sshCommand.isConnected()) {
            nceh.handleEvent(null, new PluginCommunicationException("Connection is still not established!"));
            return;
        }

        // Follows the same steps as the thermal request, but asks the shelf for its real-time
        // power and uses the instant-power listener.
        MM910InstPowerListener listener = new MM910InstPowerListener();
        HuaweiMM910CallbackCtx context = new HuaweiMM910CallbackCtx();
        try {
            context.node = this;
            context.callerCallback = nceh;
            String cmd = "smmget -l shelf -d realtimepower";
            sshCommand.executeCommand(cmd, listener, context);
        } catch (Exception e) {
            nceh.handleEvent(null, new PluginCommunicationException(e.getMessage()));
        }
    }

    @Override
    public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

        // Unlike the data requests above, this method checks for a null handler before the
        // connection check. A null handler therefore throws even when no session is open.
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        if (!sshCommand.isConnected()) {
            nceh.handleEvent(null, new PluginCommunicationException("Connection is still not established!"));
            return;
        }

        // Answers synchronously with a single allowed range, 1 to 32767, without sending anything
        // to the device.
        SamplingPeriod[] samplingPeriod = new SamplingPeriod[1];
        samplingPeriod[0] = new SamplingPeriod();
        samplingPeriod[0].minVal = 1;
        samplingPeriod[0].maxVal = 32767;
        nceh.handleEvent(samplingPeriod, null);
    }

    @Override
    public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void removePowerSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException {

        // Any period is accepted, including zero or negative values. Success is reported with
        // neither data nor error, and the value is neither stored nor sent to the device.
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        nceh.handleEvent(null, null);
    }

    @Override
    public void removeThermalSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getPSUPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodesInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        // Asks the enclosure for its present blades with smmget listpresent. Turning the output
        // into a result is left to the blade-status listener.
        if (!sshCommand.isConnected()) {
            nceh.handleEvent(null, new PluginCommunicationException("Connection is still not established!"));
            return;
        }

        MM910BladeStatusLisener listener = new MM910BladeStatusLisener();
        HuaweiMM910CallbackCtx context = new HuaweiMM910CallbackCtx();
        try {
            context.node = this;
            context.callerCallback = nceh;
            String cmd = "smmget -d listpresent";
            sshCommand.executeCommand(cmd, listener, context);
        } catch (Exception e) {
            nceh.handleEvent(null, new PluginCommunicationException(e.getMessage()));
        }
    }

    @Override
    public String getGroupedNodePropertyNameForID() {
        // Returns null, so no node property is named as the identifier of grouped nodes.
        return null;
    }

    @Override
    public String disableGroupPolicyMgmt(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        // Reports unsupported through the handler and then returns null. A null handler throws
        // before the return is reached.
        unSupportFunction(nceh);
        return null;
    }

    @Override
    public void getEnclosuresInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException {

        // The checks run in a fixed order. A null handler throws first, then a blank address or
        // port throws PluginInitializationException, then an already open session is reported
        // through the handler as a failed operation. Only after all three does the connect
        // listener start.
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        // Example: if setNodeProperties was called without SSH_ADDRESS, the address was reset to
        // the empty string, so connect throws here before any network attempt.
        if (sshCommand.address.length() == 0 || sshCommand.port.length() == 0) {
            throw new PluginInitializationException("Invalid server configuration");
        }

        if (sshCommand.isConnected()) {
            nceh.handleEvent(null, new PluginOperationFailedException("node is already in connect state"));
            return;
        }

        // connect returns once start has been called. The listener holds this node and the
        // handler, and opening the session and reporting its outcome are left to it.
        MM910ConnectListener listener = new MM910ConnectListener(this, nceh);
        listener.start();
    }

    @Override
    public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // Disconnect goes through asynDisconnect with its own listener and context, and does not
        // first check whether a session is open.
        MM910DisconnectListener listener = new MM910DisconnectListener();
        HuaweiMM910CallbackCtx context = new HuaweiMM910CallbackCtx();
        try {
            context.node = this;
            context.callerCallback = nceh;
            sshCommand.asynDisconnect(listener, context);
        } catch (Exception e) {
            nceh.handleEvent(null, new PluginCommunicationException(e.getMessage()));
        }
    }

    private String detectDeviceModel(String partModelNumber) {
        return "Huawei MM910";
    }

    @Override
    public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        if (!sshCommand.isConnected()) {
            nceh.handleEvent(null, new PluginCommunicationException("Connection is still not established!"));
            return;
        }

        // Answered from values held in memory, with no device round trip. nodeDesc and deviceType
        // are fixed text, while model, platform id and asset tag are copied from the fields
        // declared at the top of the class.
        final NodeSysInfo sysInfo = new NodeSysInfo();
        sysInfo.nodeDesc = "Huawei MM910";
        sysInfo.deviceType = "Enclosure";
        sysInfo.deviceModel = deviceModel;
        sysInfo.nodePlatformId = macAdress;
        sysInfo.assetTag = serialNumber;
        nceh.handleEvent(sysInfo, null);
    }

    @Override
    public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        // Reports completion with neither data nor error.
        nceh.handleEvent(null, null);
    }

    @Override
    public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh, InetAddress address) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void sendTestPlatformEvent(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void verifyEventRoute(NodeCommEventHandler nceh, InetAddress localAddress) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void registerOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void deregisterOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeSelState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodePowerOnOffState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setNodePowerOnOffState(NodeCommEventHandler nceh, SystemOnStatusData systemStatus, boolean isGraceful) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void executeNodePowerControl(NodeCommEventHandler nceh, PowerControlOption option) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public PlatformEventData parsePlatformEvent(byte[] rawEvent) throws PluginIllegalArgumentException {
        // Returns null for any input, including null, so no raw event is turned into
        // PlatformEventData.
        return null;
    }

    @Override
    public byte[] getNodeSNMPEngineID() {
        return null;
    }

    @Override
    public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException {
        // Returns whether any setting changed. A null or empty set changes nothing, so in that
        // case the existing settings are kept rather than reset to defaults.
        if ((nodeProperties == null) || (nodeProperties.size() == 0)) {
            return false;
        }
        boolean ret = false;
        // Each key follows the same rule. If the key is present with a non-null value that differs
        // from the current one, that value replaces it. If the key is absent, the setting falls
        // back to a default: empty for address, user and password, defaultPort and defaultTimeout
        // for port and timeout, and false for authentication. Example: the address is "a" and the
        // properties hold only SSH_USER "u"; the address becomes "" and ret is true.
        if (nodeProperties.containsKey(EntityProperty.SSH_ADDRESS.toString())) {
            String newAddress = nodeProperties.getProperty(EntityProperty.SSH_ADDRESS.toString());
            if (newAddress != null && !sshCommand.address.equals(newAddress)) {
                sshCommand.address = newAddress;
                ret = true;
            }
        } else if (!sshCommand.address.equals("")) {
            sshCommand.address = "";
            ret = true;
        }

        if (nodeProperties.containsKey(EntityProperty.SSH_USER.toString())) {
            String newUserName = nodeProperties.getProperty(EntityProperty.SSH_USER.toString());
            if (newUserName != null && !sshCommand.user.equals(newUserName)) {
                sshCommand.user = newUserName;
                ret = true;
            }
        } else if (!sshCommand.user.equals("")) {
            sshCommand.user = "";
            ret = true;
        }

        if (nodeProperties.containsKey(EntityProperty.SSH_PASSWORD.toString())) {
            String newPassWord = nodeProperties.getProperty(EntityProperty.SSH_PASSWORD.toString());
            if (newPassWord != null && !sshCommand.password.equals(newPassWord)) {
                sshCommand.password = newPassWord;
                ret = true;
            }
        } else if (!sshCommand.password.equals("")) {
            sshCommand.password = "";
            ret = true;
        }

        if (nodeProperties.containsKey(EntityProperty.SSH_PORT.toString())) {
            String newPort = nodeProperties.getProperty(EntityProperty.SSH_PORT.toString());
            if (newPort != null && !sshCommand.port.equals(newPort)) {
                sshCommand.port = newPort;
                ret = true;
            }
        } else if (!sshCommand.port.equals(HuaweiMM910Command.defaultPort)) {
            sshCommand.port = HuaweiMM910Command.defaultPort;
            ret = true;
        }

        if (nodeProperties.containsKey(EntityProperty.AUTHENTICATE_ENTITY.toString())) {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text,
            // such as "yes" or an empty value, turns authentication off.
            final boolean toAuth = Boolean.parseBoolean(nodeProperties.getProperty(EntityProperty.AUTHENTICATE_ENTITY.toString()));
            if (sshCommand.enableAuth != toAuth) {
                sshCommand.enableAuth = toAuth;
                ret = true;
            }
        } else {
            if (sshCommand.enableAuth) {
                sshCommand.enableAuth = false;
                ret = true;
            }
        }

        if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not
            // caught here. The caller receives it after all the settings above have already been
            // applied.
            int newTimeout = Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
            if (sshCommand.timeout != newTimeout) {
                sshCommand.timeout = newTimeout;
                ret = true;
            }

        } else {
            if (sshCommand.timeout != HuaweiMM910Command.defaultTimeout) {
                sshCommand.timeout = HuaweiMM910Command.defaultTimeout;
                ret = true;
            }
        }

        // A true result only means the stored settings differ from before. Nothing here closes or
        // reopens a session that is already open.
        return ret;
    }

    /**
     * Must list the same capabilities as TelviZaMgmt.getPluginCapabilities, since the
     * methods behind INSTANT_POWER and THERMAL are the only data requests that do real work.
     */
    @Override
    public void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }

        // Capabilities are reported only while a session is open. Before that, the handler
        // receives a communication error, just as the data requests do.
        if (!sshCommand.isConnected()) {
            nceh.handleEvent(null, new PluginCommunicationException("Connection is still not established!"));
            return;
        }

        // A new NodeCapabilities object is built on each call, holding the two capabilities whose
        // requests send commands to the device.
        final NodeCapabilities nodeCaps = new NodeCapabilities();
        nodeCaps.addCapability(NodeCapabilityType.INSTANT_POWER);
        nodeCaps.addCapability(NodeCapabilityType.THERMAL);
        nceh.handleEvent(nodeCaps, null);
    }

    @Override
    public void recycleNodeEventResource(NodeCommEventHandler nceh, String pefResource) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * Location info, static CUPS data and load factors all go through the shared unsupported
     * reply.
     */
    @Override
    public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getStaticCUPSData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getLoadfactors(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

}
