/*
 * Handles heartbeat frames. One constructor builds an outgoing heartbeat with no content, category
 * 0, subtype 3 and the current user's code. The other parses a received heartbeat without
 * decompressing it.
 */
package com.hikvision.vt.message.entity.command;

import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.account.LoginInfo;

public class HeartBeatMessage extends BaseMessage {

    public HeartBeatMessage() {
        type = "heart_beat";

        header.setCategory((byte) 0);
        header.setSubType((byte) 3);
        header.setSequence((short) 0);
        header.setContentLength(0);

        LoginInfo loginInfo = AccountManager.getInstance().getLoginInfo();
        // -1 is sent when no account is logged in.
        int userId = -1;
        if (loginInfo != null) {
            userId = loginInfo.getCode();
        }
        header.setUserId(userId);
    }

    /**
     * 接收到的心跳包在解析的时候不需要解压缩
     *
     * @param message 接收到的心跳包
     */
    public HeartBeatMessage(byte[] message) {
        type = "heart_beat";
        parse(message, false);
    }
}
