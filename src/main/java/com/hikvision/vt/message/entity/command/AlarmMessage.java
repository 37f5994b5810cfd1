/*
 * Wraps a received alarm frame under the type "alarm_call" and parses it with decompression.
 */
package com.hikvision.vt.message.entity.command;

public class AlarmMessage extends BaseMessage {

    public AlarmMessage(byte[] message) {
        type = "alarm_call";
        parse(message, true);
    }
}
