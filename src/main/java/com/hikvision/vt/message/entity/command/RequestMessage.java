/*
 * Represents request frames, built in one of two ways: by parsing a received frame with
 * decompression under a type chosen by the caller, or by wrapping a prebuilt header frame and
 * compressed content under a request ID for sending.
 */
package com.hikvision.vt.message.entity.command;

public class RequestMessage extends BaseMessage {

    public RequestMessage(String requestType, byte[] message) {
        type = requestType;
        parse(message, true);
    }

    public RequestMessage(String requestId, byte[] headerFrame, byte[] compressedContent) {
        super(requestId, headerFrame, compressedContent);
    }
}
