/*
 * Tells the management framework which properties an MM910 node takes and which capabilities the
 * plugin offers, and creates node handlers from a property set. getPluginProperties and
 * getPluginCapabilities return static data built once when the class loads. getNodeMgmtInstance
 * builds a TelviZaImpl and loads the given properties into it, and no server management instance
 * is offered.
 */
package telviza;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

/**
 * Factory and property description for the MM910 plugin. Each call to getNodeMgmtInstance creates
 * a separate TelviZaImpl.
 */
public class TelviZaMgmt implements PluginMgmt {

    /**
     * Shared by all callers as one static instance. It must match the capabilities
     * TelviZaImpl reports for a connected node.
     */
    private static NodeCapabilities capabilities = new NodeCapabilities();

    static {
        capabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
        capabilities.addCapability(NodeCapabilityType.THERMAL);
    }

    /**
     * Property schema for nodes. SSH_ADDRESS is mandatory and unique, SSH_PASSWORD is hidden and
     * write-only, and PLATFORM_ID can be written once and must be unique. SSH_PORT,
     * AUTHENTICATE_ENTITY and REQUESTED_TIMEOUT declare defaults, while the device type, the model
     * and the EntityProperty entries are read-only.
     */
    private static PropertyEx[] pluginProperties = { new PropertyEx("SSH_ADDRESS", new Option[] { new Option(OptionType.MANDATORY, "True"), new Option(OptionType.UNIQUE, "True") }),
            new PropertyEx("SSH_USER", new Option[] {}), new PropertyEx("SSH_PASSWORD", new Option[] { new Option(OptionType.HIDDEN, "True"), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
            new PropertyEx("SSH_PORT", new Option[] { new Option(OptionType.DEFAULT, "22") }),
            new PropertyEx("AUTHENTICATE_ENTITY", new Option[] { new Option(OptionType.DEFAULT, "False") }),
            new PropertyEx("PLATFORM_ID", new Option[] { new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"), new Option(OptionType.UNIQUE, "True") }),
            new PropertyEx("DEVICE_TYPE", new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT, "Enclosure") }),
            new PropertyEx("DEVICE_MODEL", new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT, "Huawei MM910") }),
            new PropertyEx("REQUESTED_TIMEOUT", new Option[] { new Option(OptionType.DEFAULT, "30") }),
            new PropertyEx(EntityProperty.MIN_POWER_DRAW.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }), };

    @Override
    public PropertyEx[] getPluginProperties() {
        // Returns the static array itself rather than a copy, so every caller shares the same
        // PropertyEx objects.
        return pluginProperties;
    }

    @Override
    public NodeCapabilities getPluginCapabilities() {
        return capabilities;
    }

    @Override
    public NodeMgmt getNodeMgmtInstance(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException {

        // A null property set yields no instance rather than an exception.
        if (nodeProperties == null) {
            return null;
        }
        TelviZaImpl nodeMgmt = new TelviZaImpl();
        // The boolean result of setNodeProperties is discarded here. Any exception it throws, such
        // as one caused by a non-numeric REQUESTED_TIMEOUT, reaches the caller.
        nodeMgmt.setNodeProperties(nodeProperties);
        return nodeMgmt;
    }

    @Override
    public ServerMgmt getServerMgmtInstance(final Properties serverProperties) throws PluginIllegalArgumentException, PluginInitializationException {
        // Always returns null, so the plugin offers no server management.
        return null;
    }
}
