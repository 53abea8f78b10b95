package com.jalravik.quickloadernemo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start (README): launches MainActivity under Robolectric, its host here, with one supported
 * stand-in device attached with permission, and prints what the screen shows. Not one of the tests:
 * its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        new File("/data/data/com.jalravik.quickloadernemo").mkdirs();
        UsbDevices.attach("NEMO0001", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Listed devices: " + activity.devicesList);
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + " ("
                    + view.getClass().getSimpleName() + (view.getVisibility() == View.VISIBLE ? "" : ", hidden")
                    + (view.isEnabled() ? "" : ", disabled") + ") " + text);
        }
    }
}
