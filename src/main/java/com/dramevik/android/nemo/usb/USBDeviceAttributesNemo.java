package com.dramevik.android.nemo.usb;

/**
 * The vendor and product ids of a USB device, as USBManagerNemo.isSupported reads them.
 */
public class USBDeviceAttributesNemo {
    private final int vendorId;
    private final int productId;

    public USBDeviceAttributesNemo(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }
}
