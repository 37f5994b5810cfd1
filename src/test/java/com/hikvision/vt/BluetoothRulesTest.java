/*
 * Checks three pieces that sit below the page. CountdownTimer's listener must run only when a
 * timer runs out, DeviceManager's list must be right after paired entries are removed, and
 * BluetoothImpl must report connection state and route incoming frames to the messages that wait
 * for them. Every listener appends to the shared events list, so each assertion reads the order in
 * which things happened.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.hikvision.vt.bluetooth.BluetoothApi;
import com.hikvision.vt.bluetooth.BluetoothImpl;
import com.hikvision.vt.bluetooth2.DeviceItem;
import com.hikvision.vt.bluetooth2.DeviceManager;
import com.hikvision.vt.message.entity.command.BaseMessage;
import com.hikvision.vt.message.entity.command.HeartBeatMessage;
import com.hikvision.vt.util.CountdownTimer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The timer, the device list and the Bluetooth layer's answers. */
public class BluetoothRulesTest extends AppHarness {

    /**
     * Timer callbacks come from the timers' own threads, so the tests wait with await before they
     * read this list.
     */
    final List<String> events = new ArrayList<>();

    @Test
    public void countdownTimer() throws Exception {
        CountdownTimer runsOut = new CountdownTimer(1);
        runsOut.setListener(() -> events.add("out"));
        CountdownTimer cancelled = new CountdownTimer(1);
        cancelled.setListener(() -> events.add("cancelled"));
        runsOut.start();
        cancelled.start();
        // Cancelled before it runs out, this timer must never add "cancelled".
        cancelled.cancel();
        await(() -> events.isEmpty() ? null : true);
        // settle gives a late "cancelled" time to appear, so the assertion also proves that it
        // never came.
        settle();
        assertEquals("[out]", events.toString());

        // started again after its thread ended on a cancel, before the main thread heard of it
        CountdownTimer restarted = new CountdownTimer(1);
        restarted.setListener(() -> events.add("restarted"));
        restarted.start();
        restarted.cancel();
        // The 300 ms pause lets the cancelled thread end before the second start, and the
        // restarted timer must still fire exactly once.
        Thread.sleep(300);
        restarted.start();
        await(() -> events.size() == 2 ? true : null);
        assertEquals("restarted", events.get(1));
    }

    @Test
    public void deviceList() {
        DeviceManager.INSTANCE.addDevice(new DeviceItem(device("00:00:00:00:00:01", "a"), true));
        DeviceManager.INSTANCE.addDevice(new DeviceItem(device("00:00:00:00:00:01", "a")));
        DeviceManager.INSTANCE.addDevice(new DeviceItem(device("00:00:00:00:00:02", "b"), true));
        // b is paired and goes. Of the two entries for ...:01, only the unpaired one may remain,
        // so a single unpaired item is left.
        DeviceManager.INSTANCE.removePairedDevices();
        assertEquals(1, DeviceManager.INSTANCE.getDevices().size());
        assertFalse(DeviceManager.INSTANCE.getDevices().get(0).isPaired());
    }

    @Test
    public void answersGoToTheirMessages() {
        BluetoothImpl bluetooth = new BluetoothImpl();
        bluetooth.setStateListener(new BluetoothApi.StateListener() {
            public void onConnectionLost() {
                events.add("lost");
            }

            public void onConnected(String address) {
                events.add("connected");
            }

            public void onDisconnected(String address) {
                events.add("disconnected");
            }
        });
        bluetooth.setReceiveListener(new BluetoothApi.ReceiveListener() {
            public void onReceiveFailed(String action) {
                events.add("failed " + action);
            }

            public void onDataReceived(String action, byte[] data) {
                events.add(action + " " + data[21]);
            }
        });
        // An address one digit short yields no device, and sending before any connection returns
        // false.
        assertNull(bluetooth.createDevice("00:11:22:33:44:5"));
        assertFalse(bluetooth.sendMessage(new HeartBeatMessage()));

        bluetooth.openConnection();
        bluetooth.connect(device(MAC, "camera"));
        // The test waits for the first event, "connected", before it sends anything.
        await(() -> events.isEmpty() ? null : true);
        // The heartbeat is sent first, yet neither answer below goes to it. The first answer goes
        // to the waiting r1 request, printed with byte 21 of its data, and the second, with no
        // request left, arrives as alarm_call.
        bluetooth.sendMessage(new HeartBeatMessage());
        bluetooth.sendMessage(new BaseMessage() {
            {
                type = "r1";
                header.setSubType((byte) 1);
            }
        });
        send(frame(1, 1, 0, new byte[0], false));
        send(frame(1, 1, 0, new byte[0], false));
        await(() -> events.size() == 3 ? true : null);
        assertEquals("[connected, r1 1, alarm_call 1]", events.toString());

        // Left unanswered, the heartbeat is reported as failed after a delay.
        await(() -> events.size() == 4 ? true : null);
        assertEquals("failed heart_beat", events.get(3));
        // A disconnect that the app asks for itself is reported through onConnectionLost, not
        // onDisconnected.
        bluetooth.disconnect();
        await(() -> events.size() == 5 ? true : null);
        assertEquals("lost", events.get(4));
    }
}
