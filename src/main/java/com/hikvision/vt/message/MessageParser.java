/*
 * Turns JSON strings from the web page into protocol objects. Login JSON is mapped directly with
 * Gson. Request JSON is rebuilt as a compressed binary frame whose header carries the logged-in
 * user's code. unescapeJson reverses Gson's HTML-safe escaping for three characters.
 */
package com.hikvision.vt.message;

import com.google.gson.Gson;
import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.account.LoginInfo;
import com.hikvision.vt.util.Compressor;
import com.hikvision.vt.util.ByteUtils;
import com.hikvision.vt.util.HexDump;
import com.hikvision.vt.util.Logger;
import com.hikvision.vt.message.entity.command.MessageHeader;
import com.hikvision.vt.message.entity.command.RequestMessage;
import com.hikvision.vt.message.entity.json.LoginJson;
import com.hikvision.vt.message.entity.json.RequestJson;

public class MessageParser {
    private static final Gson gson = new Gson();

    public static LoginJson parseLoginJson(String request) {

        return gson.fromJson(request, LoginJson.class);
    }

    public static RequestMessage buildRequestMessage(String request) {
        RequestJson requestJson = gson.fromJson(request, RequestJson.class);
        MessageHeader header = new MessageHeader();
        byte requestType = 1;
        byte dataType = 0;
        // -1 stands for no logged-in user and is replaced by the account's code when login info
        // exists.
        int userId = -1;
        LoginInfo loginInfo = AccountManager.getInstance().getLoginInfo();
        if (loginInfo != null) {
            userId = loginInfo.getCode();
        }
        header.setSubType(requestType);
        header.setCategory(dataType);
        header.setUserId(userId);
        // The sequence field holds the length of the request line: url plus method plus 3 for the
        // space and CRLF. For example, "GET" with "/a/b" gives 4 + 3 + 3 = 10. The short cast
        // wraps values above 32767.
        int sequence = requestJson.getUrl().length() + requestJson.getMethod().length() + 3;
        header.setSequence((short) sequence);
        header.setCompressed(true);

        // The data field follows the CRLF as is; a null value would be concatenated as the text
        // "null".
        String text = requestJson.getMethod() + " " + requestJson.getUrl() + "\r\n" + requestJson.getData();
        byte[] compressedContent = Compressor.compress(ByteUtils.stringToBytes(text));
        // The content length must be set before encode, because the header frame is written with
        // it and the checksum covers the compressed bytes.
        header.setContentLength(compressedContent.length);

        byte[] headerFrame = header.encode(compressedContent);
        // The two arrays are joined only for the hex log below; the returned message receives the
        // header and the content as separate arrays.
        byte[] encodedRequest = ByteUtils.concat(headerFrame, compressedContent);

        Logger.info("parseSendRequestJson：" + "requestId = " + requestJson.getRequestId() + "\n" + "request = " + HexDump.toHexString(encodedRequest));

        return new RequestMessage(requestJson.getRequestId(), headerFrame, compressedContent);

    }

    public static String unescapeJson(String json) {
        return json.replace("\\u003c", "<").
                replace("\\u003d", "=").
                replace("\\u003e", ">");
    }
}
