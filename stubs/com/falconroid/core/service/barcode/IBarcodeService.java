/*
 * Stand-in for the scanner device vendor's service interface (the handheld can't be had here):
 * only the members that the app calls.
 */
package com.falconroid.core.service.barcode;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IBarcodeService {

    void powerOn() throws RemoteException;

    void powerOff() throws RemoteException;

    void trigOff() throws RemoteException;

    abstract class Stub extends Binder implements IBarcodeService {

        public static IBarcodeService asInterface(IBinder binder) {
            return (IBarcodeService) binder;
        }
    }
}
