package com.dramevik.quickloader.nemo;

import com.dramevik.android.nemo.usb.USBManagerNemo;

import java.util.Observable;

public class QuickLoaderNemo extends Observable implements IQuickLoaderNemo {

    static {
        try {
            // The native methods of this class are bound against this library, loaded once when
            // the class is initialized.
            System.loadLibrary("quickloader-nemo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Written by the application through setCallbackResponse and reset to NONE by notifyObservers
     * around each notification. Volatile, since the native thread polls it while another thread
     * answers.
     */
    private volatile QlCallbackResponse qlCallbackResponse = QlCallbackResponse.NONE;

    public void setCallbackResponse(boolean response) {
        if (response) {
            qlCallbackResponse = QlCallbackResponse.YES;
        } else {
            qlCallbackResponse = QlCallbackResponse.NO;
        }
    }

    /**
     * Single eagerly created instance; the constructor is private, so getInstance is the only way
     * to obtain one.
     */
    private static QuickLoaderNemo ourInstance = new QuickLoaderNemo();

    public static QuickLoaderNemo getInstance() {
        return ourInstance;
    }

    private QuickLoaderNemo() {
    }

    /**
     * This initialize a firmware transfer .
     * <p>
     *
     * @param sn       USB serial number
     * @param filename Bin file path
     */
    public int startUpgrade(String sn, String filename) {
        // USBManagerNemo.waitReboot is set for the duration of the native upgrade call and cleared
        // when it returns.
        USBManagerNemo.waitReboot = true;
        int ret = start_upgrade(sn, filename);
        USBManagerNemo.waitReboot = false;
        return ret;
    }

    /**
     * This opens the device in the native layer .
     * <p>
     *
     * @param sn      USB serial number
     * @param timeout timeout
     */
    public int openNative(String sn, int timeout) {
        return open_native(sn, timeout);
    }

    /**
     * This function return device descriptor.
     * <p>
     *
     * @param sn  USB serial number
     * @param cmd command
     * @return Device Descriptor
     */
    public String getDescriptor(String sn, int cmd) {
        return get_Descriptor(sn, cmd);
    }

    private native String get_Descriptor(String sn, int cmd);

    /**
     * This initialize a fmrware transfer .
     * <p>
     *
     * @param sn       USB serial number
     * @param filename Bin file path
     */
    private native int start_upgrade(String sn, String filename);

    /**
     * This opens the device in the native layer .
     * <p>
     *
     * @param sn      USB serial number
     * @param timeout timeout
     */
    private native int open_native(String sn, int timeout);

    /**
     * This function call from native layer to notiffy other layer.
     * <p>
     *
     * @param callbackCode type of notification
     * @param message      notification message
     * @return 1 if the application answered yes to a callback of type 3, otherwise 0
     */
    public int notifyObservers(int callbackCode, String message, int progressBar, int minValue, int maxValue) throws InterruptedException {

        int ret = 0;
        QlCallbackData qlCallBackData = new QlCallbackData(callbackCode, message, progressBar, minValue, maxValue);
        // Cleared before observers run, so an answer given during this notification is kept and
        // any earlier one is dropped.
        qlCallbackResponse = QlCallbackResponse.NONE;
        // Without setChanged, Observable.notifyObservers does not call the observers.
        setChanged();
        notifyObservers(qlCallBackData);

        // callback type 3 blocks until the application answers through setCallbackResponse
        if (callbackCode == 3) {
            // Polls every 100 ms with no time limit; the calling thread stays blocked until an
            // answer arrives.
            while (qlCallbackResponse == QlCallbackResponse.NONE) {
                Thread.sleep(100);
            }
            if (qlCallbackResponse == QlCallbackResponse.YES)
                ret = 1;
            else
                ret = 0;
            qlCallbackResponse = QlCallbackResponse.NONE;
        }

        return ret;
    }
}
