/*
 * Contract for turning a stream of stored messages into ShortMessage objects, with an optional
 * charset name.
 */
package com.zalmevik.cloud.backup.vmsg;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public interface MessageParser {

    ShortMessage[] readMessage(InputStream is) throws IOException, ParseException;

    ShortMessage[] readMessage(InputStream is, String codePage) throws IOException, ParseException;

}
