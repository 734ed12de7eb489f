/*
 * Stand-in for the UHF RFID reader module, a device on the serial port that App names for each
 * handset model. There is no device here: open succeeds for any named port, and presentTag is the
 * device-side call by which a run puts a tag in front of the reader. While an inventory runs, each
 * tag is posted to the inventory's handler as what = the given code, obj = the tag's PC+EPC hex.
 */
package com.uhf;

import android.os.Handler;

public class UhfReader {
    private static String port;
    private static Handler inventoryHandler;
    private static int inventoryWhat;

    public static synchronized boolean open(String serialPort) {
        port = serialPort;
        return port != null;
    }

    public static synchronized void startInventory(Handler handler, int what) {
        if (port != null) {
            inventoryHandler = handler;
            inventoryWhat = what;
        }
    }

    public static synchronized void stopInventory() {
        inventoryHandler = null;
    }

    public static synchronized void presentTag(String pcEpcHex) {
        if (inventoryHandler != null) {
            inventoryHandler.obtainMessage(inventoryWhat, pcEpcHex).sendToTarget();
        }
    }
}
