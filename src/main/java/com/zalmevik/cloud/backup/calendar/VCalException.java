/*
 * A checked exception carrying only a message, raised by VCalComposer and VCalParser.
 */
package com.zalmevik.cloud.backup.calendar;

/** vCalendar text that cannot be read or written. */
public class VCalException extends Exception {
    public VCalException(String message) {
        super(message);
    }
}
