/*
 * Full-screen, focusable popup that lists scan results one row at a time through setBleDevice.
 * Each row posts a NotifySelectDevice with its own name and address. The row's click does not
 * dismiss the popup, so closing it is left to whoever handles the event.
 */
package com.norvinex.cloudbeanmobile.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvinex.cloudbeanmobile.R;
import com.norvinex.cloudbeanmobile.core.Functions;
import com.norvinex.cloudbeanmobile.notify.NotifySelectDevice;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;
import java.util.Set;

/**
 * Lists the BLE devices that a scan finds, each address once. Tapping a row posts a
 * NotifySelectDevice of that device on the default EventBus.
 */
public class BleDevicePopup extends PopupWindow {
    private final LinearLayout deviceList;
    /**
     * Holds every address already listed and is never cleared, so a device appears at most once
     * for this popup's lifetime.
     */
    private final Set<String> addresses = new HashSet<>();

    public BleDevicePopup(Activity activity) {
        // The last argument makes the window focusable, and the layout is inflated without a
        // parent.
        super(LayoutInflater.from(activity).inflate(R.layout.layout_popup_devices, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        deviceList = (LinearLayout) getContentView().findViewById(R.id.listDevices);
    }

    /**
     * Adds a row for a found device, unless its address is listed already.
     * @param name device name, may be null
     * @param address device address
     */
    public void setBleDevice(final String name, final String address) {
        // Set.add returns false for an address already in the set, and that skips the row.
        if (!addresses.add(address)) {
            return;
        }

        TextView row = new TextView(deviceList.getContext());
        // A null or empty name shows the address instead.
        row.setText(TextUtils.isEmpty(name) ? address : name);
        row.setTextColor(deviceList.getResources().getColor(R.color.default_font));
        // 16 dp converted with Functions.getDpToPixel and truncated; a factor of 2.0 gives 32 px
        // on every side.
        int padding = (int) (16 * Functions.getDpToPixel(deviceList.getContext()));
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // name and address are captured when the row is built, so a null name is posted as
                // null.
                EventBus.getDefault().post(new NotifySelectDevice(name, address));
            }
        });
        deviceList.addView(row);
    }
}
