/*
 * Pairs a BluetoothDevice with a flag telling whether it came from the paired list; the
 * one-argument constructor marks it unpaired, and DeviceManager drops flagged items in
 * removePairedDevices.
 */
package com.hikvision.vt.bluetooth2;

import android.bluetooth.BluetoothDevice;

/**
 * 搜索到的蓝牙设备
 */
public class DeviceItem {

    private final BluetoothDevice device;

    /**
     * 是否为已配对过的设备
     */
    private final boolean paired;

    public DeviceItem(BluetoothDevice device) {
        this(device, false);
    }

    public DeviceItem(BluetoothDevice device, boolean paired) {
        this.device = device;
        this.paired = paired;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isPaired() {
        return paired;
    }
}
