/*
 * Keeps one item per Bluetooth address, in the order addresses were first added, as an enum
 * singleton whose methods are all synchronized. getDevices returns a copy, so callers can iterate
 * while other threads keep adding.
 */
package com.hikvision.vt.bluetooth2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 搜索到的蓝牙设备列表, 每个地址一项
 */
public enum DeviceManager {

    INSTANCE;

    private final ArrayList<DeviceItem> devices = new ArrayList<>();

    public synchronized void addDevice(DeviceItem item) {
        String address = item.getDevice().getAddress();
        for (int index = 0; index < devices.size(); index++) {
            if (devices.get(index).getDevice().getAddress().equals(address)) {
                // A known address is replaced in place: the position stays, but the item and its
                // paired flag may change.
                devices.set(index, item);
                return;
            }
        }
        devices.add(item);
    }

    public synchronized void removePairedDevices() {
        Iterator<DeviceItem> iterator = devices.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isPaired()) {
                iterator.remove();
            }
        }
    }

    public synchronized ArrayList<DeviceItem> getDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized void clearDevices() {
        devices.clear();
    }
}
