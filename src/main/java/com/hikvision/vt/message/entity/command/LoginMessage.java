/*
 * Builds and reads frames for a two-stage device login, all using category 0, subtype 2 and
 * sequence 0. Stage one sends an RSA public key as content. Stage two sends the encrypted user
 * name and password, padded to fixed widths, with state 3. extractResponseContent returns the
 * content of a state-3 reply. handleLoginResponse takes the user ID from a state-1 reply's XML and
 * stores it in the current LoginInfo.
 */
package com.hikvision.vt.message.entity.command;

import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.account.LoginInfo;
import com.hikvision.vt.util.ByteUtils;
import com.hikvision.vt.util.HexDump;
import com.hikvision.vt.util.Logger;

public class LoginMessage extends BaseMessage {

    /**
     * Used only to parse replies through handleLoginResponse or extractResponseContent; no header
     * fields are set.
     */
    public LoginMessage() {
    }

    /**
     * 创建第一阶段登记请求
     *
     * @param publicKey RSA公钥
     */
    public LoginMessage(byte[] publicKey) {
        type = "user_check_1";

        int category = 0;
        int subType = 2;
        int sequence = 0;
        int length = publicKey.length;

        header.setCategory((byte) category);
        header.setSubType((byte) subType);
        header.setSequence((short) sequence);
        header.setContentLength(length);

        setContent(publicKey);
    }

    /**
     * 创建第二阶段登录请求
     *
     * @param encodedName     加密的用户名
     * @param encodedPassword 加密的密码
     */
    public LoginMessage(byte[] encodedName, byte[] encodedPassword) {
        type = "user_check_2";

        byte[] encodedAccount;

        // The name is zero-padded to 32 bytes and the password to 16; longer inputs are kept
        // whole, so the content can exceed 48 bytes. For example, a 20-byte name gets 12 zero
        // bytes appended.
        if (encodedName.length < 32) {
            Logger.warn("补全用户名，长度 = " + encodedName.length);
            encodedName = ByteUtils.concat(encodedName, new byte[32 - encodedName.length]);
        }

        if (encodedPassword.length < 16) {
            Logger.warn("补全密码，长度 = " + encodedPassword.length);
            encodedPassword = ByteUtils.concat(encodedPassword, new byte[16 - encodedPassword.length]);
        }

        encodedAccount = ByteUtils.concat(encodedName, encodedPassword);

        Logger.debug("content = " + HexDump.toHexString(encodedAccount) + " content.length = " + encodedAccount.length);

        int category = 0;
        int subType = 2;
        int sequence = 0;
        // State 3 marks the second stage; the stage-one frame keeps the header's default state of
        // 0.
        int state = 3;
        int contentLength = encodedAccount.length;

        header.setCategory((byte) category);
        header.setSubType((byte) subType);
        header.setSequence((short) sequence);
        header.setState(state);
        header.setContentLength(contentLength);

        setContent(encodedAccount);

        Logger.info("createEncryptedAccountMessage: " + getContentHex());
    }


    /**
     * Ignores null. Otherwise it acts only when the reply has state 1, a valid length and a valid
     * checksum, and just logs those three values when any check fails.
     */
    public void handleLoginResponse(byte[] message) {
        if (message != null) {
            parse(message, false);

            if (getState() == 1
                    && isLengthValid() && isChecksumValid()) {

                LoginResultParser loginResultParser = new LoginResultParser(getContentText());

                LoginInfo loginInfo = AccountManager.getInstance().getLoginInfo();
                // Replaces the code that later request and heartbeat headers send as their user
                // ID. If the XML had no userId element, the parser's empty string is passed.
                loginInfo.setCode(loginResultParser.getUserId());

                Logger.debug("User ID = " + loginInfo.getCode());
            } else {
                Logger.debug("信令状态 = " + getState() + " 长度有效性 = " + isLengthValid() + " 校验和 = " + header.getChecksum());
            }
        }
    }

    /*
    回应设备第一阶段登陆
     */
    public byte[] extractResponseContent(byte[] message) {
        // Returns an empty array for a null message, a state other than 3, empty content or an
        // invalid length; unlike handleLoginResponse, this path does not check the checksum.
        if (message == null) {
            return new byte[0];
        }
        parse(message, false);
        byte[] verifyCode = new byte[0];
        if (getState() != 3 || isEmpty() || !isLengthValid()) {
            return verifyCode;
        }
        verifyCode = getContent();
        return verifyCode;
    }
}
