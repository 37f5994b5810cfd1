/*
 * Declares the Bluetooth control surface the app uses: adapter checks, listener registration
 * around discovery, a device list, connecting to one BluetoothDevice, and sending framed messages.
 * Replies and failures arrive through ReceiveListener, keyed by the type of message that awaited
 * them. Connection changes arrive through StateListener.
 */
package com.hikvision.vt.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.hikvision.vt.bluetooth2.DeviceItem;
import com.hikvision.vt.message.entity.command.BaseMessage;

import java.util.ArrayList;

/**
 * 蓝牙控制接口
 */
public interface BluetoothApi {

    boolean isBluetoothSupported();

    boolean isBluetoothEnabled();

    Intent createEnableIntent();

    void init(Context context);

    void release(Context context);

    void registerListeners();

    void unregisterListeners();

    void startSearch();

    void stopSearch();

    boolean isSearching();

    ArrayList<DeviceItem> getDevices();

    void clearDevices();

    DeviceItem createDevice(String address);

    void openConnection();

    void connect(BluetoothDevice device);

    void disconnect();

    boolean isDisconnected();

    /**
     * Only reports whether the message could be sent; its reply or the lack of one comes later
     * through ReceiveListener.
     */
    boolean sendMessage(BaseMessage msg);

    void setReceiveListener(ReceiveListener listener);

    void setStateListener(StateListener listener);

    /**
     * 收消息监听, action为等待应答的消息类型, 设备主动上传的消息为alarm_call
     */
    interface ReceiveListener {
        /**
         * Given the type of a sent message whose reply never came.
         */
        void onReceiveFailed(String action);

        void onDataReceived(String action, byte[] data);
    }

    /**
     * 蓝牙连接状态监听
     */
    interface StateListener {
        void onConnectionLost();

        void onConnected(String address);

        void onDisconnected(String address);
    }
}
