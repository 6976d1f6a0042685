/*
 * Runs against the jar the build leaves in target, so it only works after packaging. The OSGi
 * framework comes from PluginHost, and it is stopped in the finally block even when an assertion
 * fails.
 */
package telviza;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.PluginMgmt;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import standin.PluginHost;

/** The built bundle, started in Felix as the host does, registers PluginMgmt; stopping it unregisters it. */
public class ActivatorIT {
    @Test
    public void bundleRegistersAndUnregistersPluginMgmt() throws Exception {
        // Precondition: one telviza-*.jar in target. With no match, or no target folder, jars[0]
        // fails before Felix is touched.
        File[] jars = new File("target").listFiles((dir, name) -> name.matches("telviza-.*\\.jar"));
        Framework felix = PluginHost.startFramework();
        try {
            BundleContext host = felix.getBundleContext();
            Bundle bundle = host.installBundle(jars[0].toURI().toString());
            bundle.start();
            assertTrue(host.getService(host.getServiceReference(PluginMgmt.class.getName())) instanceof PluginMgmt);
            bundle.stop();
            // Once the bundle is stopped, its service registration is gone, so the lookup gives
            // null.
            assertNull(host.getServiceReference(PluginMgmt.class.getName()));
        } finally {
            // Waiting up to 10000 ms for the stop keeps a half-stopped framework from overlapping
            // the next test.
            felix.stop();
            felix.waitForStop(10000);
        }
    }
}
