// Stand-in for the host program that loads the plug-in (the management server is not rebuilt here): runs the bundle in Felix and drives one node.
package standin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * PluginHost &lt;bundle jar&gt; &lt;node properties file&gt; &lt;operation&gt;...: an operation is a node method
 * that takes only a NodeCommEventHandler, or name=N for one that takes a handler and an int.
 */
public class PluginHost {
    /** The packages the host gives its plug-ins, exported by the system bundle. */
    static final String HOST_PACKAGES = "com.intel.dcm.core,com.intel.dcm.intf.plugin,com.intel.dcm.intf.plugin.helpers,"
            + "com.intel.dcm.intf.plugin.helpers.pluginexceptions,ni.ssh2lib";

    public static void main(String[] args) throws Exception {
        Framework felix = startFramework();
        BundleContext host = felix.getBundleContext();
        Bundle bundle = host.installBundle(Path.of(args[0]).toUri().toString());
        bundle.start();
        PluginMgmt plugin = (PluginMgmt) host.getService(host.getServiceReference(PluginMgmt.class.getName()));
        for (PropertyEx property : plugin.getPluginProperties()) {
            StringBuilder line = new StringBuilder("property " + property.name);
            for (Option option : property.options) {
                line.append(' ').append(option.type).append('=').append(option.value);
            }
            System.out.println(line);
        }
        System.out.println("capabilities " + plugin.getPluginCapabilities().capabilities);

        Properties nodeProperties = new Properties();
        try (Reader r = new FileReader(args[1])) {
            nodeProperties.load(r);
        }
        int timeout = Integer.parseInt(nodeProperties.getProperty("REQUESTED_TIMEOUT", "30"));
        NodeMgmt node = plugin.getNodeMgmtInstance(nodeProperties);
        for (int i = 2; i < args.length; i++) {
            String[] op = args[i].split("=", 2);
            Event event = new Event();
            try {
                if (op.length == 2) {
                    Method m = node.getClass().getMethod(op[0], NodeCommEventHandler.class, int.class);
                    m.invoke(node, event, Integer.parseInt(op[1]));
                } else {
                    node.getClass().getMethod(op[0], NodeCommEventHandler.class).invoke(node, event);
                }
                if (!event.await(timeout)) {
                    System.out.println(args[i] + ": no answer within " + timeout + " s");
                } else if (event.error != null) {
                    System.out.println(args[i] + ": error " + event.error.getClass().getSimpleName() + ": " + event.error.getMessage());
                } else {
                    System.out.println(args[i] + ": " + describe(event.result));
                }
            } catch (InvocationTargetException e) {
                System.out.println(args[i] + ": threw " + e.getCause());
            } catch (Exception e) {
                System.out.println(args[i] + ": threw " + e);
            }
        }
        bundle.stop();
        System.out.println("PluginMgmt service gone: " + (host.getServiceReference(PluginMgmt.class.getName()) == null));
        felix.stop();
        felix.waitForStop(0);
        System.exit(0);
    }

    /** Starts Felix on a fresh storage folder, its system bundle exporting the host's packages. */
    public static Framework startFramework() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
        Framework felix = new Felix(config);
        felix.start();
        return felix;
    }

    /** The result's public fields, arrays element by element. */
    static String describe(Object o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Collection) {
            return String.valueOf(o);
        }
        StringBuilder text = new StringBuilder();
        if (o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) {
                text.append(i == 0 ? "" : ", ").append(describe(Array.get(o, i)));
            }
            return "[" + text + "]";
        }
        for (Field f : o.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                try {
                    text.append(text.length() == 0 ? "" : ", ").append(f.getName()).append('=').append(describe(f.get(o)));
                } catch (IllegalAccessException e) {
                    text.append(f.getName()).append("=?");
                }
            }
        }
        return o.getClass().getSimpleName() + "{" + text + "}";
    }

    /** The answer of one operation. */
    public static class Event implements NodeCommEventHandler {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile Object result;
        public volatile Throwable error;

        public void handleEvent(Object result, Throwable error) {
            this.result = result;
            this.error = error;
            done.countDown();
        }

        public boolean await(int seconds) throws InterruptedException {
            return done.await(seconds, TimeUnit.SECONDS);
        }
    }
}
