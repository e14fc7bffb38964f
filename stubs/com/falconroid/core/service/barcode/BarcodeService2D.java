/*
 * Stand-in for the handheld's barcode service (a device, not rebuilt here): the binder that the
 * host binds for the intent com.falconroid.core.service.barcode.BarcodeService2D. It only keeps
 * whether the scanner is powered and its trigger armed; scans are the broadcasts the host sends.
 */
package com.falconroid.core.service.barcode;

public class BarcodeService2D extends IBarcodeService.Stub {

    public boolean powered;
    public boolean triggered;

    @Override
    public void powerOn() {
        powered = true;
        triggered = true;
    }

    @Override
    public void powerOff() {
        powered = false;
        triggered = false;
    }

    @Override
    public void trigOff() {
        triggered = false;
    }
}
