/*
 * Drives a TelviZaImpl node over SSH against an MM910Device server that answers from a chassis
 * properties file. Tests change a device answer mid-test by editing the Properties and rewriting
 * the file, and they rely on the device reading it again on later requests. Every node operation
 * answers asynchronously through a handler. answer() gives each operation a fresh PluginHost.Event
 * and blocks until it is filled, then returns it with result or error. Per test, the order is:
 * write the file, start the device on a free port, and build the node; afterwards disconnect, stop
 * the device and delete the file.
 */
package telviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.GroupedNode;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Properties;

import ni.ssh2lib.SSH2TransmitCtx;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.MM910Device;
import standin.PluginHost;

/** The node's operations against the MM910 device stand-in, through the node the plug-in makes. */
public class MM910NodeTest {
    /**
     * Chassis state the device serves. blades names the blade prefixes, and each blade has slots,
     * model, serial and bmcip keys. temperature "31.9" comes back as 31, so the fraction is
     * dropped rather than rounded.
     */
    private final Properties chassis = TelviZaMgmtTest.props("user", "admin", "password", "Secret1",
            "smm.model", "MM910", "smm.mac", "00:18:82:00:00:01", "shelf.type", "E9000", "shelf.serial", "SHELF-42",
            "product.name", "E9000", "temperature", "31.9", "power", "987", "blades", "blade1,blade4",
            "blade1.slots", "1 2", "blade1.model", "CH242", "blade1.serial", "SN-1", "blade1.bmcip", "192.0.2.1",
            "blade4.slots", "4", "blade4.model", "CH121", "blade4.serial", "SN-4", "blade4.bmcip", "192.0.2.4");
    private Path chassisFile;
    private SshServer device;
    private TelviZaImpl node;

    /**
     * Lets node methods that throw checked exceptions be passed as method references such as
     * node::connect.
     */
    private interface Operation {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    /**
     * Fails the test with "no answer" when await(15) reports that the handler was not called in
     * time. Otherwise the caller reads result or error from the returned event.
     */
    private static PluginHost.Event answer(Operation operation) throws Exception {
        PluginHost.Event event = new PluginHost.Event();
        operation.run(event);
        assertTrue("no answer", event.await(15));
        return event;
    }

    /**
     * Rewrites the whole file from the current Properties, so removed keys really disappear for
     * the device.
     */
    private void writeChassis() throws Exception {
        try (Writer w = Files.newBufferedWriter(chassisFile)) {
            chassis.store(w, null);
        }
    }

    /**
     * Builds the node through the plug-in's own factory, as the host would, with a
     * REQUESTED_TIMEOUT of 10.
     */
    private static TelviZaImpl nodeAt(int port) throws Exception {
        return (TelviZaImpl) new TelviZaMgmt().getNodeMgmtInstance(TelviZaMgmtTest.props("SSH_ADDRESS", "127.0.0.1",
                "SSH_PORT", String.valueOf(port), "SSH_USER", "admin", "SSH_PASSWORD", "Secret1", "REQUESTED_TIMEOUT", "10"));
    }

    /**
     * Finds the keep-alive thread by name among all live threads, or gives null when none is
     * running.
     */
    private static Thread keepAliveTimer() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Huawei MM910 Session Timer") && t.isAlive()) {
                return t;
            }
        }
        return null;
    }

    @Before
    public void startDevice() throws Exception {
        chassisFile = Files.createTempFile("chassis", ".properties");
        writeChassis();
        // Port 0 lets the OS pick a free port; getPort() gives the one actually bound.
        device = MM910Device.start(0, chassisFile);
        node = nodeAt(device.getPort());
    }

    @After
    public void stopDevice() throws Exception {
        // Runs even in tests that never connected, so disconnect must answer in that state too, or
        // answer() fails the teardown.
        answer(node::disconnect);
        device.stop(true);
        Files.delete(chassisFile);
    }

    @Test
    public void connectIdentifiesTheShelf() throws Exception {
        assertEquals(true, answer(node::connect).result);
        NodeSysInfo info = (NodeSysInfo) answer(node::getNodeSysInfo).result;
        assertEquals("SHELF-42", info.assetTag);
        assertEquals("00:18:82:00:00:01", info.nodePlatformId);
        assertEquals("Huawei E9000", info.deviceModel);
        // Only the absence of an error is checked here; the result is not inspected.
        assertEquals(null, answer(node::getNodeSysInfoBottomHalf).error);
        assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER, NodeCapabilityType.THERMAL),
                ((NodeCapabilities) answer(node::getNodeCapabilities).result).capabilities);
        // A second connect on a node that is already connected is refused with an error, not
        // treated as a no-op.
        assertTrue(answer(node::connect).error instanceof PluginOperationFailedException);
    }

    @Test
    public void keepAliveRunsWhileConnected() throws Exception {
        // A timer thread left over from an earlier test would be found first, so it is given up to
        // 5000 ms to end before this node connects.
        Thread earlier = keepAliveTimer();
        if (earlier != null) {
            earlier.join(5000);
        }
        answer(node::connect);
        Thread timer = keepAliveTimer();
        assertNotNull(timer);
        // Runs one keep-alive tick directly instead of waiting for the schedule. The thermal read
        // that follows shows the tick left the shell usable.
        node.sshCommand.new KeepAliveTimerTask().run();
        assertEquals(31, ((ThermalMeasurementData) answer(node::getNodeThermalMeasurement).result).currentValue);
        answer(node::disconnect);
        timer.join(5000);
        // The timer thread ends with the session, so it must not outlive disconnect.
        assertFalse(timer.isAlive());
    }

    @Test
    public void temperatureAndSamplingPeriods() throws Exception {
        answer(node::connect);
        ThermalMeasurementData thermal = (ThermalMeasurementData) answer(node::getNodeThermalMeasurement).result;
        assertEquals(31, thermal.currentValue);
        // With a single reading of 31.9, the maximum equals the current value, 31.
        assertEquals(31, thermal.maxValue);
        SamplingPeriod[] periods = (SamplingPeriod[]) answer(node::getAvailableThermalSamplingPeriods).result;
        assertEquals(1, periods[0].minVal);
        // The allowed thermal sampling range is 1 to 32767. The test then sets 60, inside it,
        // expecting no error.
        assertEquals(32767, periods[0].maxVal);
        PluginHost.Event set = answer(h -> node.setThermalSamplingPeriod(h, 60));
        assertEquals(null, set.error);
    }

    @Test
    public void shelfPower() throws Exception {
        answer(node::connect);
        assertEquals(987, ((InstantaneousPowerData) answer(node::getNodeInstantaneousPowerData).result).data);
        chassis.remove("power");
        writeChassis();
        // Without a power key the device's reply cannot be read as a number, and the node reports
        // PluginOperationFailedException through the handler.
        assertTrue(answer(node::getNodeInstantaneousPowerData).error instanceof PluginOperationFailedException);
    }

    @Test
    public void bladesInTheChassis() throws Exception {
        answer(node::connect);
        EnclosureBladeInfo enclosure = ((GroupedNode) answer(node::getNodesInGroup).result).enclosureBladeInfo;
        // 32 does not come from the chassis file; only the two blades listed there do.
        assertEquals(32, enclosure.slotNumberinChassis);
        assertEquals(2, enclosure.blades.length);
        BladeInfo first = enclosure.blades[0];
        assertEquals(1, first.masterSlotNumber);
        // "1 2" becomes slots [1, 2], and the first of them, 1, is the master slot.
        assertArrayEquals(new Integer[] { 1, 2 }, first.slotNumber);
        assertEquals("CH242", first.model);
        assertEquals("SN-1", first.serialNumber);
        assertEquals("192.0.2.1", first.IPAddress);
        assertEquals(4, enclosure.blades[1].masterSlotNumber);
        assertEquals("192.0.2.4", enclosure.blades[1].IPAddress);
    }

    @Test
    public void blankBladeAnswersStillEndTheDiscovery() throws Exception {
        answer(node::connect);
        chassis.setProperty("blade4.bmcip", " ");
        writeChassis();
        // A blank bmcip of " " comes back as an empty IP address rather than as an error.
        assertEquals("", ((GroupedNode) answer(node::getNodesInGroup).result).enclosureBladeInfo.blades[1].IPAddress);
        chassis.setProperty("blade4.slots", " ");
        writeChassis();
        // A blank slots value cannot be parsed. The discovery still answers, but with an error
        // whose message holds "Unexpected response".
        assertTrue(answer(node::getNodesInGroup).error.getMessage().contains("Unexpected response"));
        // Feeds the blade listener a reply that is only the header line, with no blades. The
        // context is wired as the node would wire it: node and caller callback inside
        // HuaweiMM910CallbackCtx, carried in ctx.userObj.
        PluginHost.Event headerOnly = new PluginHost.Event();
        HuaweiMM910CallbackCtx context = new HuaweiMM910CallbackCtx();
        context.node = node;
        context.callerCallback = headerOnly;
        SSH2TransmitCtx ctx = new SSH2TransmitCtx();
        ctx.userObj = context;
        new MM910BladeStatusLisener().onResponse("List Present Information:", ctx);
        // A header with no blade lines still ends the discovery, with an empty blade array instead
        // of no answer.
        assertEquals(0, ((GroupedNode) headerOnly.result).enclosureBladeInfo.blades.length);
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        answer(node::connect);
        assertEquals(true, answer(node::disconnect).result);
        assertFalse(node.sshCommand.isConnected());
        // After disconnect, operations fail through the handler with this fixed message instead of
        // trying the closed session.
        assertEquals("Connection is still not established!", answer(node::getNodeInstantaneousPowerData).error.getMessage());
    }

    @Test
    public void otherOperationsAreUnsupported() throws Exception {
        assertTrue(answer(node::getNodeSelState).error instanceof PluginUnsupportedOperationException);
        // A null handler is rejected by throwing at once, since there is nothing to report
        // through.
        assertThrows(PluginIllegalArgumentException.class, () -> node.getNodePowerMeasurement(null));
    }

    @Test
    public void aShelfWithoutModelIsNotAnMM910() throws Exception {
        chassis.remove("smm.model");
        writeChassis();
        // Without smm.model, connect rejects the shelf and also leaves the SSH session closed.
        assertEquals("This is not a Huawei MM910 device", answer(node::connect).error.getMessage());
        assertFalse(node.sshCommand.isConnected());
    }

    @Test
    public void refusedConnectionLeavesTheNodeDisconnected() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        TelviZaImpl unreachable = nodeAt(closedPort);
        assertNotNull(answer(unreachable::connect).error);
        // A failed connect leaves the node in the same state as one that never connected.
        assertEquals("Connection is still not established!", answer(unreachable::getNodeThermalMeasurement).error.getMessage());
    }

    @Test
    public void withAuthenticationAnUnknownHostKeyIsRefused() throws Exception {
        // AUTHENTICATE_ENTITY "true" turns on host key checking. The device's key is not known, so
        // the connect is refused and the session is left closed.
        node.setNodeProperties(TelviZaMgmtTest.props("SSH_ADDRESS", "127.0.0.1", "SSH_PORT", String.valueOf(device.getPort()),
                "SSH_USER", "admin", "SSH_PASSWORD", "Secret1", "AUTHENTICATE_ENTITY", "true"));
        assertTrue(answer(node::connect).error.getMessage().contains("reject HostKey"));
        assertFalse(node.sshCommand.isConnected());
    }
}
