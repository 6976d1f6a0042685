// Stand-in for the host's plug-in API (the data-centre management server is not rebuilt here).
package com.intel.dcm.intf.plugin.helpers;

public class LocationInfo {
}
