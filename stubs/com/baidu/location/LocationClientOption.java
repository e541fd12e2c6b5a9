/* Stand-in for Baidu's location SDK (com.baidu.location), which no registry here serves. */
package com.baidu.location;

/** The client's settings; only the GPS switch and the scan span are read, the rest is accepted. */
public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    boolean openGps;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setPriority(int priority) {
    }

    public void disableCache(boolean disable) {
    }

    public void setNeedDeviceDirect(boolean need) {
    }

    /**
     * Ignored here; Baidu's SDK would then add an address.
     */
    public void setIsNeedAddress(boolean need) {
    }

    public void setLocationNotify(boolean notify) {
    }
}
