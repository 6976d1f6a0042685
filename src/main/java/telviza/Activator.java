/*
 * OSGi bundle lifecycle hooks. start stores the bundle context in a static field that getContext
 * returns, and registers a new TelviZaMgmt under the PluginMgmt interface name. stop clears that
 * context and unregisters the same registration, so stop relies on start having run first on this
 * instance.
 */
package telviza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private static BundleContext context;
    private ServiceRegistration reg;

    static BundleContext getContext() {
      return context;
    }

	// initialize the bundle and register the MM910 plug-in management object
	//     as a PluginMgmt service
	public void start(BundleContext context) throws Exception {
        PluginLogger.info("Huawei MM910 plug-in launched...");
        Activator.context = context;
        reg = context.registerService(PluginMgmt.class.getName(), new TelviZaMgmt(), null);
	}

	public void stop(BundleContext context) throws Exception {
        PluginLogger.info("Huawei MM910 plug-in stopped...");
        Activator.context = null;
        reg.unregister();
	}
}
