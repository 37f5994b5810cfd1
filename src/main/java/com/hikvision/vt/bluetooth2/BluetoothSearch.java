/*
 * Wraps the default BluetoothAdapter in a singleton enum that finds devices and puts them into
 * DeviceManager.INSTANCE. register must run before startSearch for found devices to arrive. The
 * receiver adds each named, unbonded device as discovery reports it, while startSearch adds bonded
 * devices directly, marked as paired. Discovery start and finish go to the single optional
 * SearchListener, and unregister must use the same Context as register.
 */
package com.hikvision.vt.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.hikvision.vt.util.Logger;

import java.util.Set;

/**
 * <p/>
 * 搜索的步骤：
 * 1.注册监听
 * 2.打开蓝牙设备
 * 3.搜索蓝牙设备
 * 4.更新蓝牙设备
 * 5.取消搜索
 * 6.取消监听
 */
public enum BluetoothSearch {

    INSTANCE;

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which stopSearch checks for.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private SearchListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped here because loadBondedDevices adds them with the
                // paired flag; devices without a name are left out on both paths.
                if (device == null || device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return;
                }
                if (!TextUtils.isEmpty(device.getName())) {
                    DeviceManager.INSTANCE.addDevice(new DeviceItem(device));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if (listener != null) {
                    listener.onDiscoveryStarted();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (listener != null) {
                    listener.onDiscoveryFinished();
                }
            }
        }
    };

    public BluetoothDevice getDeviceByAddress(String address){
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid MAC
        // address, and returns an object even for a device that is not in range.
        return adapter.getRemoteDevice(address);
    }
    public void stopSearch() {
        if (adapter == null) {
            return;
        }
        Logger.debug("SearchAction", "\u53d6\u6d88\u84dd\u7259\u53d1\u73b0");
        adapter.cancelDiscovery();
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(receiver, filter);
    }
    public void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public void startSearch() {

        // A running discovery is cancelled first so a fresh scan starts; bonded devices are loaded
        // at once because the receiver ignores them.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        adapter.startDiscovery();
        loadBondedDevices();
    }

    public void clearListener(SearchListener listener) {
        // Clears only when the caller's listener is still the current one, so a listener set later
        // is kept.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * 搜索已经配对过的蓝牙,如果有配对过的蓝牙则直接显示出来
     */
    public void loadBondedDevices() {
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        // With no bonded devices, earlier paired entries stay in the cache; otherwise they are
        // replaced by the current bonded set.
        if (bondedDevices.size() <= 0) {
            return;
        }

        DeviceManager.INSTANCE.removePairedDevices();
        for (BluetoothDevice device : bondedDevices) {
            if (!TextUtils.isEmpty(device.getName())) {
                DeviceManager.INSTANCE.addDevice(new DeviceItem(device, true));
            }
        }
    }

    public interface SearchListener {
        void onDiscoveryStarted();
        void onDiscoveryFinished();
    }

}
