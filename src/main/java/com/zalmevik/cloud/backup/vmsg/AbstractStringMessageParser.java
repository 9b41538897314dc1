/*
 * Base for parsers that read a whole stream into one string and pass it to parseMessage, which
 * subclasses implement to turn the text into ShortMessage objects.
 */
package com.zalmevik.cloud.backup.vmsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;

public abstract class AbstractStringMessageParser implements MessageParser {

    private static final int BUFFER_CAPACITY = 1024;

    @Override
    public ShortMessage[] readMessage(InputStream is) throws IOException, ParseException {
        return readMessage(is, null);
    }

    @Override
    public ShortMessage[] readMessage(InputStream is, String messageCharset) throws IOException, ParseException {
        InputStreamReader reader = null;
        // Only whether messageCharset is null matters here: a non-null value selects getCharset(),
        // which is the default charset unless a subclass overrides it.
        if (messageCharset == null)
            reader = new InputStreamReader(is);
        else
            reader = new InputStreamReader(is, getCharset());
        char[] buffer = new char[BUFFER_CAPACITY];
        StringBuilder msg = new StringBuilder();
        // Reads in chunks of up to 1024 chars for as long as the reader reports ready.
        while (reader.ready()) {
            msg.append(buffer, 0, reader.read(buffer, 0, BUFFER_CAPACITY));
        }
        return parseMessage(msg.toString());
    }

    public abstract ShortMessage[] parseMessage(String msg) throws ParseException;

    public Charset getCharset() {
        return Charset.defaultCharset();
    }

}
