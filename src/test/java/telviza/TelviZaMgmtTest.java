/*
 * Checks the plug-in's property descriptors and capabilities, and how a node built by the plug-in
 * takes its SSH settings from Properties. props() is shared with MM910NodeTest. option() looks up
 * one option value in the descriptor list.
 */
package telviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.EnumSet;
import java.util.Properties;

import org.junit.Test;

import standin.PluginHost;

/** The plug-in's description, and making a node from properties. */
public class TelviZaMgmtTest {
    private final TelviZaMgmt plugin = new TelviZaMgmt();

    /**
     * Takes alternating keys and values; an odd count makes keyValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    /**
     * Returns the first option of the given type on the named property, or null when either is
     * absent.
     */
    private String option(String property, OptionType type) {
        for (PropertyEx p : plugin.getPluginProperties()) {
            for (Option o : p.name.equals(property) ? p.options : new Option[0]) {
                if (o.type == type) {
                    return o.value;
                }
            }
        }
        return null;
    }

    @Test
    public void describesPropertiesAndCapabilities() {
        assertEquals("True", option("SSH_ADDRESS", OptionType.MANDATORY));
        assertEquals("True", option("SSH_ADDRESS", OptionType.UNIQUE));
        assertEquals("22", option("SSH_PORT", OptionType.DEFAULT));
        assertEquals("False", option("AUTHENTICATE_ENTITY", OptionType.DEFAULT));
        assertEquals("30", option("REQUESTED_TIMEOUT", OptionType.DEFAULT));
        assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER, NodeCapabilityType.THERMAL), plugin.getPluginCapabilities().capabilities);
    }

    @Test
    public void setNodePropertiesFallsBackToDefaultsAndReportsChanges() throws Exception {
        // A null property set yields no node rather than an exception.
        assertNull(plugin.getNodeMgmtInstance(null));
        Properties full = props("SSH_ADDRESS", "127.0.0.1", "SSH_PORT", "2200", "AUTHENTICATE_ENTITY", "true", "REQUESTED_TIMEOUT", "5");
        TelviZaImpl node = (TelviZaImpl) plugin.getNodeMgmtInstance(full);
        // Setting the very properties the node already has reports false, meaning no change; an
        // empty set also reports false.
        assertFalse(node.setNodeProperties(full));
        assertFalse(node.setNodeProperties(new Properties()));

        // Giving only the address reports a change and resets the rest to the defaults: port "22",
        // timeout 30 and authentication off.
        assertTrue(node.setNodeProperties(props("SSH_ADDRESS", "127.0.0.1")));
        assertEquals("22", node.sshCommand.port);
        assertEquals(30, node.sshCommand.timeout);
        assertFalse(node.sshCommand.enableAuth);
    }

    @Test
    public void badPropertiesAreRefused() throws Exception {
        // A timeout that is not a number is not caught; it surfaces from the factory as
        // NumberFormatException.
        assertThrows(NumberFormatException.class,
                () -> plugin.getNodeMgmtInstance(props("SSH_ADDRESS", "127.0.0.1", "REQUESTED_TIMEOUT", "soon")));
        // Without SSH_ADDRESS the node is still built, and the refusal comes only when connect is
        // called.
        assertThrows(PluginInitializationException.class,
                () -> plugin.getNodeMgmtInstance(props("SSH_USER", "root")).connect(new PluginHost.Event()));
    }
}
