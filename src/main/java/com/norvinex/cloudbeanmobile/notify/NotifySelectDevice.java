/*
 * Immutable event carrying the picked device's name, which may be null, and its address.
 */
package com.norvinex.cloudbeanmobile.notify;

/**
 * EventBus event: the BLE device picked in BleDevicePopup.
 */
public class NotifySelectDevice {
    public final String Name;
    public final String Address;

    public NotifySelectDevice(String name, String address) {
        this.Name = name;
        this.Address = address;
    }
}
