package com.hikvision.vt.message.entity.command;

public class AlarmMessage extends Message2 {

    public AlarmMessage(byte[] message) {
        type = "alarm_call";
        parse(message, true);
    }
}
