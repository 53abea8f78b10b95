/*
 * Lists USB devices reported by USBManagerNemo in a spinner, reads descriptors from the selected
 * one and runs a firmware upgrade on it through the QuickLoaderNemo singleton. At creation the
 * activity registers a USB broadcast receiver, copies the first bundled firmware asset into
 * private storage (filling fwPath and fwVersion) and subscribes as an Observer of QuickLoaderNemo.
 * Pressing start opens a confirmation dialog; on Continue, upgradeFw hands the selected serial and
 * firmware path to NotifyTask, which calls startUpgrade off the UI thread. Loader callbacks reach
 * update, are posted to the UI thread, and drive the log text, progress bar, result labels and
 * warning prompts, whose answers go back through setCallbackResponse.
 */
package com.jalravik.quickloadernemo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dramevik.android.nemo.usb.USBDeviceAttributesNemo;
import com.dramevik.android.nemo.usb.USBManagerNemo;
import com.dramevik.quickloader.nemo.IQuickLoaderNemo.QlCallbackData;
import com.dramevik.quickloader.nemo.QuickLoaderNemo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

//
// Simple demo for QuickLoaderNemo
//
public class MainActivity extends AppCompatActivity implements Observer {
    private Spinner spinner;
    /**
     * Backing list of dataAdapter, held by reference; updateDeviceList clears and refills it, and
     * its size decides whether the info and upgrade buttons act or show a warning.
     */
    final List<String> devicesList = new ArrayList<>();
    /**
     * Grows through update for log, error, warning and message callbacks and is never trimmed;
     * Show Log displays it and saveLogToFile writes it out whole.
     */
    private String logTxt = "";
    private ArrayAdapter<String> dataAdapter;
    private TextView upgradeResult;
    private TextView coherenceResult;
    private Button enumBtn;
    private Button startUpgradeBtn;
    private ImageButton getDevInfo;
    private ProgressBar progressBar;
    private TextView progressResultView;
    private TextView txt_deviceInfo;

    /**
     * Last spinner text seen, so onItemSelected clears the device info only when the selection
     * really changes and not on every adapter reset.
     */
    String selectedSerialNumber = "";
    /**
     * Set by getFwPathAndVersion from the asset name; empty means no usable firmware, and onCreate
     * appends it to the toolbar title.
     */
    String fwVersion = "";
    /**
     * Private-storage path of the copied firmware; upgradeFw refuses to start while it is empty.
     */
    String fwPath = "";

    int versionCode = 1;
    String versionName = "2.1.1";
    //
    // Broadcast receiver for usb event
    // - If a new MorphoDevice is plug
    // - If a morpho device is unplug
    //
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Permission requests are serialized through USBManagerNemo's pending queue
        // (getListDevices_pop): only its head is asked at a time, and each answer moves on to the
        // next entry. Screen on and off broadcasts are also delivered here but match no branch.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("QLNEMO","onReceive action : "+action);
            // Received detection
            if (USBManagerNemo.ACTION_USB_PERMISSION.equals(action)) {
                Log.e("QLNEMO","ACTION_USB_PERMISSION");
                // The head of the queue is the device that was just answered, so it is dropped
                // before the next one is asked; with queue [A, B], A's answer leaves [B] and B is
                // then asked.
                if (USBManagerNemo.getInstance().getListDevices_pop().size() > 0) {
                    USBManagerNemo.getInstance().getListDevices_pop().remove(0);
                }
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Check whether permission was granted
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        Log.e("QLNEMO", "Detected Device : " + device.getDeviceName());
                    }
                } else {
                    Log.e("QLNEMO", "Permission denied for device : " + device.getDeviceName());
                }
                if (USBManagerNemo.getInstance().getListDevices_pop().size() > 0) {
                    USBManagerNemo.getInstance().grantDevicePermission(USBManagerNemo.getInstance().getListDevices_pop().get(0));
                }
                // Refreshes without prompting, since permission requests are driven only by the
                // queue above.
                updateDeviceList(false);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {//generic usb device
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A device that checkListDevices rejects is queued, and asked for permission at
                // once only when nothing else was waiting. Otherwise nothing changes.
                if (!USBManagerNemo.getInstance().checkListDevices(device)) {
                    Log.e("QLNEMO", "MORPHO DEVICE ATTACHED");
                    USBManagerNemo.getInstance().getListDevices_pop().add(device);
                    if (USBManagerNemo.getInstance().getListDevices_pop().size() == 1) {
                        USBManagerNemo.getInstance().grantDevicePermission(device);
                    }
                    updateDeviceList(false);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The vendor and product ids are used only to log supported devices; the list
                // refresh below runs for any detached device.
                USBDeviceAttributesNemo l_attr = new USBDeviceAttributesNemo(device.getVendorId(), device.getProductId());
                if (USBManagerNemo.getInstance().isSupported(l_attr)) {
                    Log.e("QLNEMO", "MORPHO DEVICE DETACHED, Vid : " + l_attr.getVendorId() + ", Pid" + l_attr.getProductId());
                }
                updateDeviceList(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the receiver is registered before USBManagerNemo is initialized and
        // first enumerated, and the firmware lookup runs before the title is built from fwVersion.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Register to receive usb device attached
        IntentFilter filterUSB = new IntentFilter(USBManagerNemo.ACTION_USB_PERMISSION);
        filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filterUSB.addAction(Intent.ACTION_SCREEN_OFF);
        filterUSB.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(usbReceiver, filterUSB);

        //From Android M we probably need WRITE_EXTERNAL_STORAGE permission for saving log to sdcard
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The storage permission request is asynchronous and its result is not awaited;
            // saveLogToFile repeats the same check before writing.
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("QLNEMO", "Permission is granted");
            } else {
                //request permission
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
        // Must run before the title is set; if no firmware was found the title ends with a bare "
        // v".
        getFwPathAndVersion();

        TextView titleView = findViewById(R.id.toolbar_title);
        // Shows the firmware version taken from the asset file name.
        titleView.setText(titleView.getText()+ " v"+ fwVersion);

        progressResultView = findViewById(R.id.progressResult);
        txt_deviceInfo = findViewById(R.id.txt_DeviceInfo);

        // Create an ArrayAdapter and bind it to a GUI object type Spinner
        dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, devicesList);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Spinner listing the detected devices
        spinner = findViewById(R.id.devSpinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compares the shown serial with the stored one; a new device drops the previous
                // device's info text.
                String selectedItemTxt = parent.getSelectedItem().toString();
                if(!selectedSerialNumber.equals(selectedItemTxt)) {
                    selectedSerialNumber = selectedItemTxt;
                    clearDeviceInfo();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        progressBar = findViewById(R.id.progressUpgrade);
        progressBar.setVisibility(View.INVISIBLE);

        // Init usb manager to get and grant usb permission
        USBManagerNemo.getInstance().initialize(getBaseContext(), USBManagerNemo.ACTION_USB_PERMISSION);
        // First enumeration asks for permission on devices that lack it, unlike the refreshes
        // triggered by broadcasts.
        updateDeviceList(true);

        enumBtn = findViewById(R.id.enumerateBtn);
        enumBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDeviceList(true);
            }
        });

        getDevInfo = findViewById(R.id.btn_getFD);
        getDevInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears old info, then queries three descriptors by numeric id for the selected
                // serial and appends each as a labeled line.
                if (devicesList.size() > 0) {
                    String strSN = spinner.getSelectedItem().toString();
                    clearDeviceInfo();
                    txt_deviceInfo.append("Product Name\t\t\t:\t" + QuickLoaderNemo.getInstance().getDescriptor(strSN, 184) + "\n");
                    txt_deviceInfo.append("Software Type\t\t\t:\t" + QuickLoaderNemo.getInstance().getDescriptor(strSN, 182) + "\n");
                    txt_deviceInfo.append("Firmware Version\t:\t" + QuickLoaderNemo.getInstance().getDescriptor(strSN, 116) + "\n");
                } else {
                    showMessageBox("Warning", "Please select a device from the list above", R.drawable.warning);
                }
            }
        });

        startUpgradeBtn = findViewById(R.id.startUpgradebtn);
        startUpgradeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set default callback response to false
                QuickLoaderNemo.getInstance().setCallbackResponse(false);
                // Hides both result labels until the loader reports a result.
                updateUpgradeResult(false, /*success*/ false, /*upgradeAvailable*/ false);
                // Only if a device is reckognize
                if (devicesList.size() > 0) {
                    showUpgradeWarning();
                }
                else {
                    showMessageBox("Warning", "Please plug the CBM-E3 into your android device using usb connection", R.drawable.warning);
                }
            }
        });

        upgradeResult = findViewById(R.id.upgradeResult);
        coherenceResult = findViewById(R.id.coherenceResult);
        updateUpgradeResult(false, /*success*/ false, /*upgradeAvailable*/ false);

        Button showLogBtn = findViewById(R.id.showLogBtn);
        showLogBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessageBox("Log", logTxt, R.drawable.show_log);
            }
        });

        Button exportLogBtn = findViewById(R.id.exportLogBtn);
        exportLogBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("QLNEMO", "exportLogBtn");
                saveLogToFile("QuickLoaderNemo.log");
            }
        });
        // Subscribed last, once every view that update touches has been found.
        QuickLoaderNemo.getInstance().addObserver(this);
    }

    /*
     * On calling onDestroy()
     * -- Unregister broadcast receiver and stop observing QuickLoaderNemo
     */
    @Override
    public void onDestroy() {
        // Undoes onCreate's registrations so no broadcast or loader callback reaches the destroyed
        // activity.
        super.onDestroy();
        unregisterReceiver(usbReceiver);
        QuickLoaderNemo.getInstance().deleteObserver(this);
        USBManagerNemo.getInstance().unInitialize();
    }

    public void clearDeviceInfo()
    {
        txt_deviceInfo.setText("");
    }

    /**
     * Runs only from the Continue button of the upgrade warning. A null spinner selection becomes
     * an empty serial, which stops the upgrade below.
     */
    private void upgradeFw() {
        Object selected = spinner.getSelectedItem();
        String sn = selected == null ? "" : selected.toString();
        // The upgrade needs both a selected serial and a firmware path. sn is empty when the device
        // was unplugged meanwhile; fwPath is empty when the asset was missing, badly named or could
        // not be copied.
        if (!sn.isEmpty() && !fwPath.isEmpty()) {
            // The button shows the upgrading state until the loader's reset callback or the Abort
            // button restores it.
            startUpgradeBtn.setText(R.string.upgrading);
            startUpgradeBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.upgrading, 0, 0);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            updateUpgradeResult(false, /*success*/ false, /*upgradeAvailable*/ false);
            // A second device check, so nothing is started if the list emptied while the dialog
            // was open.
            if (devicesList.size() > 0) {
            	QlData qlData = new QlData(sn, fwPath);
                // The upgrade call blocks, so it runs in NotifyTask's background thread and not on
                // the UI thread.
                new NotifyTask().execute(qlData);
            }
        }
    }

    /**
     * Visibility applies to both labels; success and upgradeAvailable each pick one label's text
     * and icon. For example (true, true, false) shows both labels, one reporting success and the
     * other reporting incoherent versions.
     */
    private void updateUpgradeResult(boolean visible, boolean success, boolean upgradeAvailable) {
        if (visible) {
            upgradeResult.setVisibility(View.VISIBLE);
            coherenceResult.setVisibility(View.VISIBLE);
        }
        else {
            upgradeResult.setVisibility(View.INVISIBLE);
            coherenceResult.setVisibility(View.INVISIBLE);
        }
        if (success) {
            upgradeResult.setText(R.string.upgrade_success);
            upgradeResult.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ok, 0, 0);
        } else {
            upgradeResult.setText(R.string.upgrade_failed);
            upgradeResult.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ko, 0, 0);
        }
        if (upgradeAvailable) {
            coherenceResult.setText(R.string.versions_coherent);
            coherenceResult.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ok, 0, 0);
        } else {
            coherenceResult.setText(R.string.versions_not_coherent);
            coherenceResult.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ko, 0, 0);
        }
    }

    /**
     * Rebuilds the spinner contents from a fresh enumeration. With requestPermission true,
     * EnumerateDevices is used, which may prompt for USB permission; false uses the variant
     * without a request, as broadcasts do.
     */
    private void updateDeviceList(boolean requestPermission) {

        devicesList.clear();

        List<String> strings;
        if(!requestPermission)
            strings = USBManagerNemo.getInstance().EnumerateDevicesWithoutrequestPermission(1);
        else
            strings = USBManagerNemo.getInstance().EnumerateDevices(1);

        for (String strSN : strings) {
            devicesList.add(strSN);
        }
        // Setting the adapter again makes the spinner show the refilled list and reselect, which
        // runs onItemSelected.
        spinner.setAdapter(dataAdapter);

        // No devices means any shown info is stale, so it is cleared.
        if (devicesList.size() == 0)
        {
            clearDeviceInfo();
        }

    }

    /**
     * Takes the first entry under the "fw" asset folder as the firmware. The version is the text
     * between the first "_v" and the next "-" in the lowercased name: "Fw_V1.2.3-rc.bin" gives
     * "fw_v1.2.3-rc.bin", split on "_v" into "1.2.3-rc.bin", then "1.2.3". A name without "_v"
     * throws on index 1, and the outer catch clears both fields.
     */
    private void getFwPathAndVersion()
    {
        fwVersion = "";
        fwPath = "";

        AssetManager am = getAssets();
        try {
            String[] filenames = am.list("fw");
            if (filenames.length > 0) {
                String filename = filenames[0];
                fwVersion = filename.toLowerCase().split("_v", 2)[1].split("-", 2)[0];
                // The file keeps the asset's original case, while only the version string is
                // lowercased.
                fwPath = "/data/data/" + getPackageName() + "/" + filename;
                File file = new File(fwPath);
                // An existing file of the same name is reused without comparing its contents, so a
                // changed asset with the same name is not copied again.
                if (file.exists()) {
                    // Already in private data
                    Log.e("QLNEMO", fwPath + " file is already there");
                }
                else {
                    Log.e("QLNEMO", fwPath + " file not found. start copy");
                    try (InputStream in = am.open("fw/" + filename);
                         OutputStream out = new FileOutputStream(fwPath)) {
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        out.flush();
                    } catch (Exception e) {
                        // Clearing fwPath makes upgradeFw do nothing, and a partial copy is
                        // removed so that the next start doesn't reuse it: a failed copy never
                        // starts an upgrade.
                        file.delete();
                        fwPath = "";
                        fwVersion = "";
                        e.printStackTrace();
                        Toast.makeText(this, "Can't find firmware file", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            fwPath = "";
            fwVersion = "";
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole of logTxt to a fixed Download path. The permission request is not awaited,
     * so without the grant the create or write fails and an error box is shown.
     */
    private void saveLogToFile(String fileName) {
        //From Android M we probably need WRITE_EXTERNAL_STORAGE permission for saving log to sdcard
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("QLNEMO","Permission is granted");
            } else {
                //request permission
                ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        String fileNameFullPath = "sdcard/Download/" + fileName;
        File dest = new File(fileNameFullPath);
        if (!dest.exists()) {
            try {
                // Creation failure aborts with an error box; an existing file is opened directly
                // below.
                dest.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                showMessageBox("Error", "Cannot create File " + fileNameFullPath, R.drawable.warning_yellow);
                return;
            }
        }

        try {
            // Append mode is false, so each export replaces the previous file's contents.
            BufferedWriter buf = new BufferedWriter(new FileWriter(dest, false));
            buf.append(logTxt);
            buf.close();
            showMessageBox("Save Log", "Logs are saved to the file " + fileNameFullPath, R.drawable.ok);
        } catch (IOException e) {
            e.printStackTrace();
            showMessageBox("Error", "Cannot copy logs into File " + fileNameFullPath, R.drawable.warning_yellow);
        }
    }


    /**
     * Generic one-button dialog; the neutral button's empty listener only lets the dialog close.
     */
    private void showMessageBox(String titleStr, String messageStr, int drawable) {
        AlertDialog curDialog;
        curDialog = new AlertDialog.Builder(this).create();
        curDialog.setTitle(titleStr);
        curDialog.setMessage(messageStr);
        curDialog.setIcon(drawable);
        curDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        curDialog.show();
    }

    /**
     * The upgrade starts only from Continue; Abort cancels and restores the start button's label
     * and icon.
     */
    private void showUpgradeWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.Warnings);
        AlertDialog curDialog = builder.create();
        curDialog.setTitle("WARNING");
        curDialog.setIcon(R.drawable.warning);
        curDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abort", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                startUpgradeBtn.setText(R.string.start_upgrade);
                startUpgradeBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.upgrade_button, 0, 0);
            }
        });
        curDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                upgradeFw();
            }
        });
        curDialog.show();
    }

    /**
     * Prompt for warning callbacks; each button passes the user's choice to the loader through
     * setCallbackResponse. Closing it without a button leaves the last value that was set.
     */
    private void showAskToContinue(String titleStr, String messageStr) {
        AlertDialog curDialog;
        curDialog = new AlertDialog.Builder(this).create();
        curDialog.setTitle(titleStr);
        curDialog.setMessage(messageStr);
        curDialog.setIcon(R.drawable.warning_yellow);
        curDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abort", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                QuickLoaderNemo.getInstance().setCallbackResponse(false);
            }
        });
        curDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                QuickLoaderNemo.getInstance().setCallbackResponse(true);
            }
        });
        curDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens a quit dialog instead of closing at once; Yes passes control to
        // ExitActivity.exitApplication with the application context.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog curDialog;
            curDialog = new AlertDialog.Builder(this).create();
            curDialog.setTitle("Quit");
            curDialog.setMessage("Do you want to leave Quickloader ?");
            curDialog.setIcon(R.drawable.warning_yellow);
            curDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            curDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ExitActivity.exitApplication(getApplicationContext());
                }
            });
            curDialog.show();
            // Consumed, so that the key doesn't also finish the activity behind the dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Disables info, enumeration and device selection during an upgrade so the target device can't
     * be changed; the start button is left enabled. It is called from NotifyTask's worker thread,
     * hence the post to the UI thread.
     */
    private void enableSomeActions(final boolean enable) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getDevInfo != null) {
                    getDevInfo.setEnabled(enable);
                }
                if(enumBtn != null){
                    enumBtn.setEnabled(enable);
                }
                if(spinner != null){
                    spinner.setEnabled(enable);
                }
            }
        });
    }

    /**
     * This method is called whenever the observed object is changed. An
     * application calls an <tt>Observable</tt> object's
     * <code>notifyObservers</code> method to have all the object's
     * observers notified of the change.
     *
     * @param o   the observable object.
     * @param arg an argument passed to the <code>notifyObservers</code>
     */
    @Override
    public void update(Observable o, Object arg) {
        // Every notification is cast to QlCallbackData. Calls can come from the worker thread
        // running startUpgrade, so all view work is posted to the UI thread.
        final QlCallbackData qld = (QlCallbackData) arg;
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (qld.getType())
                {
                    // Types 0, 2, 3 and 4 each add to logTxt; 2 also opens an error box and 3 asks
                    // the user whether to continue.
                    case 0: // log
                        logTxt += qld.getMsg()+"\n";
                        break;
                    case 1: // progress
                        Log.e("QLNEMO","QlCallbackData "+qld.toString());
                        switch (qld.getProgressVal())
                        {
                            case 0: // reset
                                progressBar.setProgress(0);
                                // A reset ends the upgrade: minVal 1 marks success and maxVal 1
                                // marks coherent versions, so min 1 and max 0 shows success with
                                // incoherent versions. The button, progress text and bar then
                                // return to their idle state.
                                updateUpgradeResult(true, qld.getMinVal()==1, qld.getMaxVal()==1);
                                startUpgradeBtn.setText(R.string.start_upgrade);
                                startUpgradeBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.upgrade_button, 0, 0);
                                progressResultView.setText("");
                                progressBar.setVisibility(View.INVISIBLE);
                                break;
                            case 400: // set max
                                // Sets the number of steps the bar counts up to.
                                progressBar.setMax(qld.getMaxVal());
                                break;
                            case 401: // step
                                // Each step adds one, so with a max of 40, twenty steps fill half
                                // the bar.
                                progressBar.setProgress(progressBar.getProgress() + 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2: // error
                        logTxt += "Err : "+qld.getMsg()+"\n";
                        showMessageBox("Error",qld.getMsg(),R.drawable.ko);
                        break;
                    case 3: // warning
                        logTxt += "Warning : "+qld.getMsg()+"\n";
                        // A warning is logged and then asks the user; the answer goes back through
                        // setCallbackResponse.
                        showAskToContinue("Warning",qld.getMsg());
                        break;
                    case 4: // message
                        logTxt += qld.getMsg()+"\n";
                        // The message replaces the status line under the progress bar.
                        progressResultView.setText(qld.getMsg());
                        break;
                }
            }
        });
    }

    /**
     * Runs the blocking startUpgrade off the UI thread, disabling the selection controls before it
     * and enabling them again in onPostExecute when it returns.
     */
    private class NotifyTask extends AsyncTask<QlData, Integer, Long> {
        protected Long doInBackground(QlData... qls) {
            Log.e("QLNEMO","NotifyTask : doInBackground QuickLoaderNemo.getInstance().startUpgrade");
            // Called from the background thread; enableSomeActions posts the change to the UI
            // thread.
            enableSomeActions(false);
            //launch upgrade
            QuickLoaderNemo.getInstance().startUpgrade(qls[0].getSn(), qls[0].getFw());
            // The returned value carries no result; the outcome is reported through update
            // callbacks.
            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) {
            Log.e("QLNEMO","NotifyTask : progress" + progress);
        }

        protected void onPostExecute(Long result){
            super.onPostExecute(result);
            enableSomeActions(true);
            Log.e("QLNEMO","NotifyTask onPostExecute");
        }
    }

    /**
     * Immutable pair of serial number and firmware path passed from upgradeFw to NotifyTask.
     */
    private static class QlData {
        private String sn;
        private String fw;

        public QlData(String sn, String fw) {
            this.sn = sn;
            this.fw = fw;
        }

        public String getSn() {
            return sn;
        }

        public String getFw() {
            return fw;
        }
    }
}
