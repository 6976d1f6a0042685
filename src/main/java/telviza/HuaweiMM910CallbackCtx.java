/*
 * Carries a node and its caller's handler as asynchronous SSH callback context.
 */
package telviza;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class HuaweiMM910CallbackCtx {
    public NodeMgmt node;
    public NodeCommEventHandler callerCallback;
}
