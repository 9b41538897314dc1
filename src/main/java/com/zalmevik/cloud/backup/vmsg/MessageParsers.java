/*
 * A factory with one outcome: the file is not inspected, and each call returns a new
 * VMessageParser.
 */
package com.zalmevik.cloud.backup.vmsg;

import java.io.File;

/**
 * Gives the parser for a message backup file. Backups are written by VMessageComposer only, so
 * every file is read as vMessage.
 */
public class MessageParsers {

    public static MessageParser getParser(File file) {
        return new VMessageParser();
    }
}
