/*
 * Builds UsbDevice objects and registers them with Robolectric's shadow of the application's
 * UsbManager, with or without permission. VENDOR and PRODUCT form the first pair in
 * USBManagerNemo's supported list, so attach always makes a supported device.
 */
package com.jalravik.quickloadernemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

/** The host's part: USB devices attached to Robolectric's UsbManager. */
public final class UsbDevices {
    public static final int VENDOR = 0x1209;
    public static final int PRODUCT = 0x4E4D;

    private UsbDevices() {
    }

    public static UsbDevice create(String name, int vendorId, int productId, String serial) {
        // The builder's serial comes from the reader given to build, which returns the same serial
        // for every package asking, so getSerialNumber yields it.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Nemo", "Fingerprint", "1.0",
                new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** Attaches a supported device whose device name is derived from its serial. */
    public static UsbDevice attach(String serial, boolean permission) {
        // Building the name from the serial gives each serial its own entry. Passing the same
        // device to addOrUpdateUsbDevice again, as permissionAnswerMovesTheQueueOn does, changes
        // its permission.
        UsbDevice device = create("/dev/bus/usb/001/" + serial, VENDOR, PRODUCT, serial);
        usbManager().addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static org.robolectric.shadows.ShadowUsbManager usbManager() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }
}
