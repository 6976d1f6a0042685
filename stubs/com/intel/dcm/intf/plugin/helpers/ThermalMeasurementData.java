// Stand-in for the host's plug-in API (the data-centre management server is not rebuilt here).
package com.intel.dcm.intf.plugin.helpers;

public class ThermalMeasurementData {
    public int currentValue;
    public int avgValue;
    public int minValue;
    public int maxValue;
}
