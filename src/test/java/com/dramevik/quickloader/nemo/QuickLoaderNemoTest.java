/*
 * Runs the native QuickLoaderNemo singleton through its public calls: upgrading a serial from a
 * file, opening, reading descriptors, and the warning handshake. An observer added before each
 * test records every callback together with the value of USBManagerNemo.waitReboot at that moment,
 * so tests can check both the callback data and the flag seen during the run.
 */
package com.dramevik.quickloader.nemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dramevik.android.nemo.usb.USBManagerNemo;
import com.dramevik.quickloader.nemo.IQuickLoaderNemo.QlCallbackData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Under Robolectric like the app's tests, so that the native library is loaded by one class loader.
@RunWith(RobolectricTestRunner.class)
public class QuickLoaderNemoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The loader is a singleton whose state outlives each test. After its upgrade, LIB1's
     * descriptor 116 reads 3.0.0 while LIB3 still reads 1.0.0, so each test uses its own serial to
     * keep them independent of run order.
     */
    private final IQuickLoaderNemo loader = QuickLoaderNemo.getInstance();
    private final List<QlCallbackData> callbacks = new ArrayList<>();
    private final List<Boolean> waitReboot = new ArrayList<>();

    @Before
    public void observe() {
        // Drops observers left by earlier tests, which would otherwise keep filling their own
        // lists or answering warnings.
        QuickLoaderNemo.getInstance().deleteObservers();
        QuickLoaderNemo.getInstance().addObserver((o, arg) -> {
            callbacks.add((QlCallbackData) arg);
            waitReboot.add(USBManagerNemo.waitReboot);
        });
    }

    private QlCallbackData last() {
        return callbacks.get(callbacks.size() - 1);
    }

    @Test
    public void startUpgradeSendsTheFileInBlocks() throws Exception {
        // The version in the file name is what descriptor 116 reports after the upgrade, as the
        // last assertion checks.
        File firmware = folder.newFile("fw_v3.0.0-lib.bin");
        // At 600 bytes and a block count of (length + 255) / 256, the upgrade takes (600 + 255) /
        // 256 = 3 blocks, matching maxVal 3 and the three 401 callbacks.
        Files.write(firmware.toPath(), new byte[600]);
        assertEquals(0, loader.startUpgrade("LIB1", firmware.getPath()));
        // waitReboot must be back to false once startUpgrade returns, yet true in every recorded
        // callback.
        assertFalse(USBManagerNemo.waitReboot);
        assertFalse(waitReboot.contains(false));
        assertTrue(callbacks.stream().anyMatch(c -> c.getProgressVal() == 400 && c.getMaxVal() == 3));
        assertEquals(3, callbacks.stream().filter(c -> c.getProgressVal() == 401).count());
        assertEquals("1 0 1 1", last().getType() + " " + last().getProgressVal() + " " + last().getMinVal() + " " + last().getMaxVal());
        assertEquals("3.0.0", loader.getDescriptor("LIB1", 116));
    }

    @Test
    public void startUpgradeWithoutSerialReportsAnError() throws Exception {
        assertTrue(loader.startUpgrade("", folder.newFile("fw_v3.0.0-lib.bin").getPath()) < 0);
        assertEquals(2, callbacks.get(0).getType());
        assertEquals(0, last().getMinVal());
    }

    @Test
    public void openNativeNeedsASerial() {
        assertEquals(0, loader.openNative("LIB2", 1000));
        assertTrue(loader.openNative("", 1000) < 0);
    }

    @Test
    public void getDescriptorAnswersTheAppsCommands() {
        assertEquals("CBM-E3", loader.getDescriptor("LIB3", 184));
        assertEquals("MSO", loader.getDescriptor("LIB3", 182));
        assertEquals("1.0.0", loader.getDescriptor("LIB3", 116));
        assertNull(loader.getDescriptor("LIB3", 1));
    }

    @Test
    public void warningWaitsForTheAnswer() throws InterruptedException {
        // The answer is given inside the notification, so notifyObservers already has it when it
        // returns 1 for true and 0 for false.
        QuickLoaderNemo.getInstance().addObserver((o, arg) -> loader.setCallbackResponse(true));
        assertEquals(1, QuickLoaderNemo.getInstance().notifyObservers(3, "go on?", 0, 0, 0));
        QuickLoaderNemo.getInstance().deleteObservers();
        QuickLoaderNemo.getInstance().addObserver((o, arg) -> loader.setCallbackResponse(false));
        assertEquals(0, QuickLoaderNemo.getInstance().notifyObservers(3, "go on?", 0, 0, 0));
    }
}
