/*
 * Drives MainActivity under Robolectric. UsbDevices attaches devices to the shadow UsbManager, and
 * the tests send USB broadcasts, click buttons and press dialog buttons. Each action idles the
 * main looper so that posted work and broadcast receivers run before the assertions. The upgrade
 * runs off the main thread, so waitUntil polls, idling the looper between checks. The
 * QuickLoaderNemo and USBManagerNemo singletons, the firmware file and the log file are shared
 * across tests, and hostsPart resets the singletons first.
 */
package com.jalravik.quickloadernemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dramevik.android.nemo.usb.USBManagerNemo;
import com.dramevik.quickloader.nemo.QuickLoaderNemo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Launching the activity creates this file, and its name carries the version that appears in
     * the title and is read back from a device after an upgrade.
     */
    private static final File FIRMWARE = new File("/data/data/com.jalravik.quickloadernemo/fw_v2.1.1-nemo.bin");
    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    private static final File LOG = new File("sdcard/Download/QuickLoaderNemo.log");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void hostsPart() {
        // The activity writes the firmware here, so the directory must exist before launch. The
        // assertion fails if it can be neither found nor made.
        assertTrue(FIRMWARE.getParentFile().isDirectory() || FIRMWARE.getParentFile().mkdirs());
        QuickLoaderNemo.getInstance().deleteObservers();
        // The queue is a live list inside the singleton, and devices queued by an earlier test
        // would otherwise remain.
        USBManagerNemo.getInstance().getListDevices_pop().clear();
    }

    private void launch() {
        // setup() takes the activity through creation to resumed, which registers the receiver and
        // enumerates the devices already attached.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void broadcast(String action, UsbDevice device, boolean granted) {
        // The extras match what UsbManager puts in attach, detach and permission broadcasts, which
        // the activity's receiver reads.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    private AlertDialog dialog() {
        // Returns the most recent dialog even after it was dismissed, so message() reports the
        // last one shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 1000 rounds of 10 ms, about ten seconds. Each round idles the looper
        // so UI updates posted by the background upgrade are applied, and the final assertion
        // reports a timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private List<UsbDevice> queue() {
        return USBManagerNemo.getInstance().getListDevices_pop();
    }

    /** Start upgrade, Continue in the warning dialog, and wait until the background task ended. */
    private void upgrade() throws InterruptedException {
        click(R.id.startUpgradebtn);
        // Every upgrade first shows the warning dialog, and nothing starts until Continue is
        // pressed.
        assertEquals(activity.getString(R.string.Warnings), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // The enumerate button is re-enabled and the result shown only when the background task
        // has finished.
        waitUntil(() -> activity.findViewById(R.id.enumerateBtn).isEnabled()
                && text(R.id.upgradeResult).getVisibility() == View.VISIBLE);
    }

    @Test
    public void launchShowsTitleAndPermittedDevices() {
        FIRMWARE.delete();
        UsbDevices.attach("L1", true);
        // L2 lacks permission, so it is queued rather than listed.
        UsbDevices.attach("L2", false);
        // Vendor 0x1234 is not among the supported pairs, so this device is ignored even though it
        // has permission.
        UsbDevices.usbManager().addOrUpdateUsbDevice(UsbDevices.create("/dev/bus/usb/001/99", 0x1234, 1, "X"), true);
        launch();
        assertEquals("QuickLoader Nemo v2.1.1", text(R.id.toolbar_title).getText().toString());
        assertEquals(Arrays.asList("L1"), activity.devicesList);
        assertTrue(FIRMWARE.isFile());
        assertEquals(View.INVISIBLE, text(R.id.upgradeResult).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressUpgrade).getVisibility());
    }

    @Test
    public void enumerateListsSupportedDevicesAndQueuesThoseWithoutPermission() {
        launch();
        click(R.id.enumerateBtn);
        // With nothing attached, enumeration yields an empty list and queues nothing.
        assertTrue(activity.devicesList.isEmpty());
        UsbDevices.attach("E1", true);
        UsbDevice waiting = UsbDevices.attach("E2", false);
        // Vendor 0x1209 with product 1 matches no supported pair.
        UsbDevices.usbManager().addOrUpdateUsbDevice(UsbDevices.create("/dev/bus/usb/001/98", 0x1209, 1, "X"), true);
        click(R.id.enumerateBtn);
        // The second enumeration must not queue E2 again, because enumerate skips devices already
        // in the queue.
        click(R.id.enumerateBtn);
        assertEquals(Arrays.asList("E1"), activity.devicesList);
        assertEquals(Arrays.asList(waiting), queue());
    }

    @Test
    public void attachedSupportedDeviceIsQueuedAndUnsupportedIgnored() {
        launch();
        // Product 0x4E4D alone is not enough, because isSupported compares both ids of each pair.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbDevices.create("/dev/bus/usb/001/97", 0x1234, 0x4E4D, "X"), false);
        assertTrue(queue().isEmpty());
        UsbDevice device = UsbDevices.attach("A1", false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
        assertEquals(Arrays.asList(device), queue());
    }

    @Test
    public void permissionAnswerMovesTheQueueOn() {
        UsbDevice first = UsbDevices.attach("P1", false);
        UsbDevice second = UsbDevices.attach("P2", false);
        launch();
        // Both devices are queued at launch. Their order comes from UsbManager's device map and is
        // not fixed, so the head is read from the queue instead of assumed.
        assertEquals(2, queue().size());
        UsbDevice head = queue().get(0);
        // The permission is set in the shadow before the broadcast, because the re-enumeration
        // that follows lists only devices for which hasPermission is true.
        UsbDevices.usbManager().addOrUpdateUsbDevice(head, true);
        broadcast(USBManagerNemo.ACTION_USB_PERMISSION, head, true);
        assertEquals(Arrays.asList(head.getSerialNumber()), activity.devicesList);
        // Answering the head removes it from the queue, leaving only the other device, which is
        // then asked for.
        assertEquals(Arrays.asList(head == first ? second : first), queue());
        // A denied answer also drains the queue, adds nothing to the list and is logged under
        // QLNEMO.
        broadcast(USBManagerNemo.ACTION_USB_PERMISSION, queue().get(0), false);
        assertTrue(queue().isEmpty());
        assertEquals(1, activity.devicesList.size());
        assertTrue(ShadowLog.getLogsForTag("QLNEMO").stream().anyMatch(l -> l.msg.startsWith("Permission denied")));
    }

    @Test
    public void detachRefreshesListAndClearsInfoWhenNoneLeft() {
        UsbDevice one = UsbDevices.attach("D1", true);
        UsbDevice two = UsbDevices.attach("D2", true);
        launch();
        click(R.id.btn_getFD);
        // The device is removed from the shadow before its detach broadcast, so the refresh no
        // longer sees it.
        UsbDevices.usbManager().removeUsbDevice(one);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, one, false);
        assertEquals(Arrays.asList("D2"), activity.devicesList);
        UsbDevices.usbManager().removeUsbDevice(two);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, two, false);
        assertTrue(activity.devicesList.isEmpty());
        // Device info is cleared only when the list becomes empty, not on the first detach.
        assertEquals("", text(R.id.txt_DeviceInfo).getText().toString());
    }

    @Test
    public void pickingAnotherDeviceClearsInfo() {
        UsbDevices.attach("S1", true);
        UsbDevices.attach("S2", true);
        launch();
        Spinner spinner = activity.findViewById(R.id.devSpinner);
        click(R.id.btn_getFD);
        // Reselecting the shown device keeps its info, while choosing the other one at 459 clears
        // it.
        spinner.setSelection(0);
        idle();
        assertTrue(text(R.id.txt_DeviceInfo).getText().length() > 0);
        spinner.setSelection(1);
        idle();
        assertEquals("", text(R.id.txt_DeviceInfo).getText().toString());
    }

    @Test
    public void deviceInfoShowsDescriptorsOrAsksForADevice() {
        launch();
        click(R.id.btn_getFD);
        // Without a selected device, the info button shows a dialog instead of reading
        // descriptors.
        assertEquals("Please select a device from the list above", message());
        UsbDevices.attach("I1", true);
        click(R.id.enumerateBtn);
        click(R.id.btn_getFD);
        // Each descriptor sits on its own tab-separated line, and the values are those the native
        // loader gives for a device that has not been upgraded.
        assertEquals("Product Name\t\t\t:\tCBM-E3\nSoftware Type\t\t\t:\tMSO\nFirmware Version\t:\t1.0.0\n",
                text(R.id.txt_DeviceInfo).getText().toString());
    }

    @Test
    public void startUpgradeWithoutDeviceWarnsAndAbortOrUnplugStartsNothing() {
        launch();
        click(R.id.startUpgradebtn);
        assertEquals("Please plug the CBM-E3 into your android device using usb connection", message());
        UsbDevice device = UsbDevices.attach("U0", true);
        click(R.id.enumerateBtn);
        click(R.id.startUpgradebtn);
        // Aborting in the warning dialog leaves the button label and hidden progress as they were
        // before.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.start_upgrade), text(R.id.startUpgradebtn).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressUpgrade).getVisibility());
        click(R.id.startUpgradebtn);
        UsbDevices.usbManager().removeUsbDevice(device);
        // The device is detached while the warning is still open, so pressing Continue at 490
        // finds no device and starts nothing.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressUpgrade).getVisibility());
    }

    @Test
    public void upgradeSendsFirmwareAndShowsResult() throws InterruptedException {
        UsbDevices.attach("U1", true);
        launch();
        upgrade();
        ProgressBar progress = activity.findViewById(R.id.progressUpgrade);
        // Each 256-byte block is one progress step, rounded up: a 600-byte file would give (600 +
        // 255) / 256 = 3.
        assertEquals((FIRMWARE.length() + 255) / 256, progress.getMax());
        assertEquals(activity.getString(R.string.upgrade_success), text(R.id.upgradeResult).getText().toString());
        assertEquals(activity.getString(R.string.versions_coherent), text(R.id.coherenceResult).getText().toString());
        assertEquals(activity.getString(R.string.start_upgrade), text(R.id.startUpgradebtn).getText().toString());
        assertTrue(activity.findViewById(R.id.devSpinner).isEnabled());
        // After the upgrade, the device reports the version carried by the firmware file's name.
        assertEquals("2.1.1", QuickLoaderNemo.getInstance().getDescriptor("U1", 116));
    }

    /** Upgrades a device that already runs the firmware: answers the native warning with that button. */
    private void upgradeAgain(int answer) throws InterruptedException {
        click(R.id.startUpgradebtn);
        press(AlertDialog.BUTTON_POSITIVE);
        // Upgrading a device that already runs this firmware makes the native side post a warning
        // and wait for the answer. While it waits, enumeration stays disabled.
        waitUntil(() -> message().startsWith("The device already runs firmware 2.1.1"));
        assertFalse(activity.findViewById(R.id.enumerateBtn).isEnabled());
        press(answer);
        waitUntil(() -> text(R.id.upgradeResult).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nativeWarningAsksWhetherToGoOn() throws InterruptedException {
        UsbDevices.attach("W1", true);
        launch();
        upgrade();
        upgradeAgain(AlertDialog.BUTTON_NEGATIVE);
        // Refusing the native warning ends the run as failed, while accepting it at 525 lets it
        // succeed.
        assertEquals(activity.getString(R.string.upgrade_failed), text(R.id.upgradeResult).getText().toString());
        upgradeAgain(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.upgrade_success), text(R.id.upgradeResult).getText().toString());
    }

    @Test
    public void unreadableFirmwareIsLoggedAndShownAsError() throws InterruptedException {
        UsbDevices.attach("R1", true);
        launch();
        // The file is deleted after launch, so the activity does not recreate it before the
        // upgrade tries to read it.
        assertTrue(FIRMWARE.delete());
        upgrade();
        assertEquals("Cannot read the firmware file " + FIRMWARE, message());
        assertEquals(activity.getString(R.string.upgrade_failed), text(R.id.upgradeResult).getText().toString());
        click(R.id.showLogBtn);
        // The same error is also written to the log with an Err prefix.
        assertTrue(message().contains("Err : Cannot read the firmware file"));
    }

    @Test
    public void showLogListsTheRunsLines() throws InterruptedException {
        UsbDevices.attach("G1", true);
        launch();
        upgrade();
        click(R.id.showLogBtn);
        // The log holds only the lines of this run, beginning with the device's current version
        // and then the version being sent.
        assertTrue(message().startsWith("Device G1 runs firmware 1.0.0\nSending firmware 2.1.1"));
    }

    @Test
    public void exportLogWritesFileOrSaysItCannot() throws Exception {
        UsbDevices.attach("X1", true);
        launch();
        upgrade();
        LOG.delete();
        LOG.getParentFile().delete();
        click(R.id.exportLogBtn);
        // Without the Download directory the export fails and says so instead of creating it.
        assertEquals("Cannot create File sdcard/Download/QuickLoaderNemo.log", message());
        assertTrue(LOG.getParentFile().mkdirs());
        // An older, much longer file is written first. The showLog comparison at 564 then holds
        // only if the export replaces the content instead of writing over its start.
        Files.writeString(LOG.toPath(), "older log that is longer than this run's one\n".repeat(100));
        click(R.id.exportLogBtn);
        assertEquals("Logs are saved to the file sdcard/Download/QuickLoaderNemo.log", message());
        click(R.id.showLogBtn);
        assertEquals(message(), Files.readString(LOG.toPath()));
    }

    @Test
    public void backKeyAsksToQuit() {
        launch();
        // Clears intents from launch so that the only started activity left to check is the exit
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = dialog();
        assertFalse(activity.isFinishing());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(quit.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Calling onKeyDown directly must also show the quit dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Only these four flags are masked out, since the intent may carry others.
        assertEquals(flags, exit.getFlags() & flags);
        // ExitActivity finishes in onCreate, so it is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).setup().get().isFinishing());
    }

    @Test
    public void destroyUnregistersReceiverAndUsbManager() {
        UsbDevices.attach("Z1", false);
        launch();
        assertEquals(1, queue().size());
        // Destroying must empty the queue, remove the QuickLoaderNemo observers and unregister
        // usbReceiver.
        controller.destroy();
        assertTrue(queue().isEmpty());
        assertEquals(0, QuickLoaderNemo.getInstance().countObservers());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver == activity.usbReceiver));
    }
}
