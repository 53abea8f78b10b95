package com.dramevik.android.nemo.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the supported fingerprint devices among those Android's UsbManager has attached, and asks
 * for their permission one device at a time.
 */
public class USBManagerNemo {

    /** The action of the broadcast that answers a permission request. */
    public static final String ACTION_USB_PERMISSION = "com.dramevik.android.nemo.usb.USB_PERMISSION";

    /** Set by QuickLoaderNemo while an upgrade runs, during which the device reboots. */
    public static boolean waitReboot = false;

    /** The vendor and product id pairs of the supported devices. */
    private static final int[][] SUPPORTED_DEVICES = {
            {0x1209, 0x4E4D},
            {0x1209, 0x4E4F},
    };

    private static final USBManagerNemo ourInstance = new USBManagerNemo();

    private Context context;
    private UsbManager usbManager;
    private String permissionAction;
    /** The devices waiting for a permission answer; the head is the one asked for. */
    private final List<UsbDevice> listDevices_pop = new ArrayList<>();

    public static USBManagerNemo getInstance() {
        return ourInstance;
    }

    private USBManagerNemo() {
    }

    public void initialize(Context context, String action) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.permissionAction = action;
    }

    public void unInitialize() {
        context = null;
        usbManager = null;
        permissionAction = null;
        listDevices_pop.clear();
    }

    public boolean isSupported(USBDeviceAttributesNemo attributes) {
        for (int[] ids : SUPPORTED_DEVICES) {
            if (ids[0] == attributes.getVendorId() && ids[1] == attributes.getProductId()) {
                return true;
            }
        }
        return false;
    }

    public List<UsbDevice> getListDevices_pop() {
        return listDevices_pop;
    }

    public void grantDevicePermission(UsbDevice device) {
        // The answer is filled in by UsbManager (EXTRA_DEVICE, EXTRA_PERMISSION_GRANTED), so the
        // intent is mutable and aimed at this app.
        Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, pendingIntent);
    }

    /**
     * @return false for a supported device that lacks permission and is not queued yet
     */
    public boolean checkListDevices(UsbDevice device) {
        return !isSupported(device) || usbManager.hasPermission(device) || listDevices_pop.contains(device);
    }

    /**
     * Queues the supported devices that lack permission and asks for the head of the queue when
     * nothing was waiting.
     *
     * @return the serial numbers of the supported devices that have permission
     */
    public List<String> EnumerateDevices(int arg) {
        boolean waiting = !listDevices_pop.isEmpty();
        List<String> serials = enumerate(true);
        if (!waiting && !listDevices_pop.isEmpty()) {
            grantDevicePermission(listDevices_pop.get(0));
        }
        return serials;
    }

    /**
     * @return the serial numbers of the supported devices that have permission; asks for nothing
     */
    public List<String> EnumerateDevicesWithoutrequestPermission(int arg) {
        return enumerate(false);
    }

    private List<String> enumerate(boolean queue) {
        List<String> serials = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!isSupported(device)) {
                continue;
            }
            if (usbManager.hasPermission(device)) {
                serials.add(device.getSerialNumber());
            } else if (queue && !listDevices_pop.contains(device)) {
                listDevices_pop.add(device);
            }
        }
        return serials;
    }

    private boolean isSupported(UsbDevice device) {
        return isSupported(new USBDeviceAttributesNemo(device.getVendorId(), device.getProductId()));
    }
}
