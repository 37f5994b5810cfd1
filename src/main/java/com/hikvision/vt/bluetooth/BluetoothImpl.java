/*
 * Implements BluetoothApi over a classic RFCOMM serial-port socket, leaving discovery and the
 * device list to the BluetoothSearch and DeviceManager singletons. openConnection creates the
 * worker pool that connect needs. Each connect opens the socket on a pool thread, which then stays
 * in receive reading whole frames until the stream fails. Every listener callback is posted to the
 * main thread. There, dispatch matches each frame's byte 21 against a queue of sent messages
 * awaiting replies, and each queued message holds its own countdown timer that reports a failure
 * if no reply claims it first.
 */
package com.hikvision.vt.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.hikvision.vt.bluetooth2.BluetoothSearch;
import com.hikvision.vt.bluetooth2.DeviceItem;
import com.hikvision.vt.bluetooth2.DeviceManager;
import com.hikvision.vt.message.entity.command.BaseMessage;
import com.hikvision.vt.util.ByteUtils;
import com.hikvision.vt.util.CountdownTimer;
import com.hikvision.vt.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 经典蓝牙(RFCOMM)实现: 搜索, 连接, 收发报文
 */
public class BluetoothImpl implements BluetoothApi {

    /**
     * 串口服务UUID
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * 等待应答的秒数
     */
    private static final int ANSWER_TIMEOUT = 5;

    /**
     * Every frame starts with a header of this fixed size; receive takes the content length from
     * its bytes 12 to 15.
     */
    private static final int HEADER_LENGTH = 36;

    /**
     * Action reported for a frame that no waiting message claims.
     */
    private static final String ALARM_CALL = "alarm_call";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 等待应答的消息, 先发的在前
     */
    private final LinkedList<Waiting> waitingMessages = new LinkedList<>();

    private ReceiveListener receiveListener;
    private StateListener stateListener;

    private ExecutorService worker;
    private Future<?> connection;
    private BluetoothSocket socket;
    /**
     * Set on the main thread once a socket has connected, and cleared by disconnect or by a read
     * failure on the current socket; sendMessage refuses to write while it is false.
     */
    private volatile boolean connected = false;
    /**
     * Mirrors the discovery callbacks, so it only changes while searchListener is registered.
     */
    private volatile boolean searching = false;

    private final BluetoothSearch.SearchListener searchListener = new BluetoothSearch.SearchListener() {
        @Override
        public void onDiscoveryStarted() {
            searching = true;
        }

        @Override
        public void onDiscoveryFinished() {
            searching = false;
        }
    };

    /**
     * One sent message awaiting its reply: type is what the listener is told, subType is byte 21
     * of the sent frame, and the timer is built with ANSWER_TIMEOUT.
     */
    private static class Waiting {
        final String type;
        final byte subType;
        final CountdownTimer timer = new CountdownTimer(ANSWER_TIMEOUT);

        Waiting(String type, byte subType) {
            this.type = type;
            this.subType = subType;
        }
    }

    @Override
    public boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    @Override
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public Intent createEnableIntent() {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    @Override
    public void init(Context context) {
        BluetoothSearch.INSTANCE.register(context);
    }

    @Override
    public void release(Context context) {
        // Stops and unregisters discovery, closes any connection, then interrupts the pool's
        // threads; because worker becomes null, openConnection must run again before the next
        // connect.
        BluetoothSearch.INSTANCE.stopSearch();
        BluetoothSearch.INSTANCE.unregister(context);
        disconnect();
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    @Override
    public void registerListeners() {
        BluetoothSearch.INSTANCE.setListener(searchListener);
    }

    @Override
    public void unregisterListeners() {
        BluetoothSearch.INSTANCE.clearListener(searchListener);
    }

    @Override
    public void startSearch() {
        BluetoothSearch.INSTANCE.startSearch();
    }

    @Override
    public void stopSearch() {
        BluetoothSearch.INSTANCE.stopSearch();
    }

    @Override
    public boolean isSearching() {
        return searching;
    }

    @Override
    public ArrayList<DeviceItem> getDevices() {
        return DeviceManager.INSTANCE.getDevices();
    }

    @Override
    public void clearDevices() {
        DeviceManager.INSTANCE.clearDevices();
    }

    @Override
    public DeviceItem createDevice(String address) {
        // An invalid address gives null. An address already in the list returns that item, keeping
        // its paired flag. Anything else gives a new unpaired item for the adapter's device.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        for (DeviceItem item : DeviceManager.INSTANCE.getDevices()) {
            if (address.equals(item.getDevice().getAddress())) {
                return item;
            }
        }
        return new DeviceItem(BluetoothSearch.INSTANCE.getDeviceByAddress(address));
    }

    @Override
    public void openConnection() {
        // Repeated calls reuse the existing pool until release discards it.
        if (worker == null) {
            worker = Executors.newCachedThreadPool();
        }
    }

    @Override
    public void connect(final BluetoothDevice device) {
        BluetoothSearch.INSTANCE.stopSearch();
        final String address = device.getAddress();
        // Without openConnection first there is no pool, so the caller just gets onDisconnected.
        if (worker == null) {
            postDisconnected(address);
            return;
        }
        connection = worker.submit(new Runnable() {
            @Override
            public void run() {
                // The blocking socket connect runs on the pool thread; if it fails, nothing is
                // stored and only onDisconnected is posted.
                final BluetoothSocket opened;
                try {
                    opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    opened.connect();
                } catch (IOException e) {
                    Logger.warn("connect: " + e.getMessage());
                    postDisconnected(address);
                    return;
                }
                // socket and connected are assigned in the same main-thread runnable, before
                // onConnected, so the listener can call sendMessage straight away.
                post(new Runnable() {
                    @Override
                    public void run() {
                        socket = opened;
                        connected = true;
                        stateListener.onConnected(address);
                    }
                });
                // Keeps this pool thread until the stream fails.
                receive(opened);
            }
        });
    }

    private void postDisconnected(final String address) {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onDisconnected(address);
            }
        });
    }

    /**
     * 读报文直到连接断开: 36字节报文头, 内容长度在第12-15字节
     */
    private void receive(final BluetoothSocket opened) {
        try {
            DataInputStream input = new DataInputStream(opened.getInputStream());
            while (true) {
                // Example: header bytes 12 to 15 give 20, so the frame is 56 bytes, the header
                // fills the first 36 and the content is read into the rest; a length of 0 yields a
                // 36-byte frame. readFully waits for every byte and throws at end of stream, which
                // ends the loop.
                byte[] header = new byte[HEADER_LENGTH];
                input.readFully(header);
                int length = ByteUtils.bytesToInt(Arrays.copyOfRange(header, 12, 16));
                final byte[] frame = Arrays.copyOf(header, HEADER_LENGTH + length);
                input.readFully(frame, HEADER_LENGTH, length);
                post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(frame);
                    }
                });
            }
        } catch (IOException e) {
            // Any read failure lands here, including the one caused by disconnect closing the
            // socket.
            postConnectionLost(opened);
        }
    }

    private void postConnectionLost(final BluetoothSocket opened) {
        post(new Runnable() {
            @Override
            public void run() {
                // Only the current socket's failure clears connected, so a read thread still
                // running on an older socket cannot mark a newer connection as down;
                // onConnectionLost is reported either way.
                if (socket == opened) {
                    connected = false;
                }
                stateListener.onConnectionLost();
            }
        });
    }

    /**
     * 应答交给同一子类型中最早等待的消息, 没有等待的消息时为设备主动上传
     */
    private void dispatch(byte[] frame) {
        // Example: with waiting subtypes 2, 4, 2 queued in that order, a frame with byte 21 equal
        // to 2 goes to the first entry, and the other two stay queued. Removing the entry and
        // cancelling its timer under the lock means a timeout that comes later finds nothing to
        // remove.
        String action = ALARM_CALL;
        synchronized (waitingMessages) {
            Iterator<Waiting> iterator = waitingMessages.iterator();
            while (iterator.hasNext()) {
                Waiting waiting = iterator.next();
                if (waiting.subType == frame[21]) {
                    iterator.remove();
                    waiting.timer.cancel();
                    action = waiting.type;
                    break;
                }
            }
        }
        // Runs on the main thread; receiveListener must be set before any frame arrives.
        receiveListener.onDataReceived(action, frame);
    }

    @Override
    public void disconnect() {
        // 每次断开之后都有一次onConnectionLost: 读线程仍在运行时由它报告, 否则在这里报告
        if (!connected) {
            postConnectionLost(null);
        }
        // Cleared before the socket is closed, so sendMessage stops writing as soon as disconnect
        // starts.
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.warn("close: " + e.getMessage());
            }
            socket = null;
        }
        if (connection != null) {
            // Interrupts the connect or read task if it is still running on the pool.
            connection.cancel(true);
            connection = null;
        }
    }

    @Override
    public boolean isDisconnected() {
        return !connected;
    }

    @Override
    public boolean sendMessage(BaseMessage msg) {
        // Nothing is written or queued when there is no live connection.
        if (!connected || socket == null) {
            return false;
        }
        // The frame is written on the caller's thread.
        byte[] frame = msg.encode();
        try {
            OutputStream output = socket.getOutputStream();
            output.write(frame);
            output.flush();
        } catch (IOException e) {
            Logger.warn("send: " + e.getMessage());
            return false;
        }

        // The reply is matched on byte 21 of the encoded frame, which dispatch compares with byte
        // 21 of each received frame.
        final Waiting waiting = new Waiting(msg.getType(), frame[21]);
        waiting.timer.setTag(waiting.type);
        // The timeout is moved to the main thread and removes the entry under the lock, the same
        // way dispatch does. Whichever of reply and timeout removes the entry first wins, so
        // onReceiveFailed fires only when no reply claimed it; remove relies on identity because
        // Waiting does not override equals.
        waiting.timer.setListener(new CountdownTimer.OnTimeoutListener() {
            @Override
            public void onTimeout() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        boolean stillWaiting;
                        synchronized (waitingMessages) {
                            stillWaiting = waitingMessages.remove(waiting);
                        }
                        if (stillWaiting) {
                            receiveListener.onReceiveFailed(waiting.type);
                        }
                    }
                });
            }
        });
        // Queued only after a successful write, in send order, which dispatch relies on to pick
        // the oldest match.
        synchronized (waitingMessages) {
            waitingMessages.add(waiting);
        }
        waiting.timer.start();
        return true;
    }

    @Override
    public void setReceiveListener(ReceiveListener listener) {
        this.receiveListener = listener;
    }

    @Override
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * 监听回调都在主线程
     */
    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
