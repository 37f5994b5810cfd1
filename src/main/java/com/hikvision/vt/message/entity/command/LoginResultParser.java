/*
 * Reads login-result XML with a SAX parser and keeps four values: the risk-password flag,
 * remaining login attempts, remaining lock time and the user ID. All parsing happens in the
 * constructor, and only the user ID has a getter. Any exception, including a number that fails to
 * parse, is caught and printed, and fields not yet read keep their defaults.
 */
package com.hikvision.vt.message.entity.command;

import android.text.TextUtils;

import com.hikvision.vt.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LoginResultParser {

    /**
     * -1 for the two counters and "" for userId mean the element was not seen.
     */
    private boolean riskPassword = false;
    private int leftLoginTimes = -1;
    private int lockTimeLeft = -1;
    private String userId = "";

    public String getUserId() {
        return userId;
    }

    private void reset() {
        riskPassword = false;
        leftLoginTimes = -1;
        lockTimeLeft = -1;
        userId = "";
    }

    private class XmlHandler extends DefaultHandler {
        /**
         * Holds the names of the open elements; characters() checks only the top entry, so text is
         * credited to the innermost enclosing element.
         */
        private Stack<String> tag = new Stack<String>();

        @Override
        public void characters(char[] ch, int startIndex, int length)
                throws SAXException {// 获取标签内的字符
            String element = tag.peek();
            String value;
            if (element.equalsIgnoreCase("isRiskPassword")) {
                // Each characters call sees only its own chunk of text, so a field ends up with
                // the last chunk delivered for its element.
                value = new String(ch, startIndex, length);
                riskPassword = Boolean.parseBoolean(value.trim());
                Logger.debug("isRiskPassword: " + value);
            } else if (element.equalsIgnoreCase("leftLoginTimes")) {
                value = new String(ch, startIndex, length);
                leftLoginTimes = Integer.parseInt(value.trim());
                Logger.debug("leftLoginTimes: " + value);
            } else if (element.equalsIgnoreCase("lockTimeLeft")) {
                value = new String(ch, startIndex, length);
                lockTimeLeft = Integer.parseInt(value.trim());
                Logger.debug("lockTimeLeft: " + value);
            } else if(element.equalsIgnoreCase("userId")){
                value = new String(ch, startIndex, length);
                userId = value.trim();
                Logger.debug("userIdString: " + userId);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            Logger.debug("endDocument");
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Popping on every end tag keeps the stack matched to the element nesting.
            tag.pop();
        }

        @Override
        public void startDocument() throws SAXException {
            Logger.debug("startDocument");
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // The default factory is not namespace-aware, so qName is the raw tag name, including
            // any prefix.
            tag.push(qName);
        }

    }

    public LoginResultParser(String xml) {
        reset();
        // Null or empty XML skips parsing, so getUserId returns "".
        if (!TextUtils.isEmpty(xml)) {
            Logger.info(xml);
            InputStream inputStream = null;
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser saxParser = spf.newSAXParser();
                inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                saxParser.parse(inputStream, new XmlHandler());
                // The stream is closed here and again in finally; closing a ByteArrayInputStream a
                // second time has no effect.
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
