/*
 * Serializes a CalendarStruct through a VObjectWriter into a string, using old or new syntax
 * according to the version. Each call writes only the parts flagged in this composer's bit mask. A
 * caller can therefore emit a head once, then events in batches, then a tail, and join the
 * strings. Null fields are skipped, so an event writes only the properties it has.
 */
package com.zalmevik.cloud.backup.calendar;

import com.github.mangstadt.vinnie.SyntaxStyle;
import com.github.mangstadt.vinnie.VObjectParameters;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes a CalendarStruct as vCalendar 1.0 or iCalendar 2.0 text, with the property names that
 * VCalendarManager reads back. The parts given to the constructor let a long export be written
 * event by event: the head (BEGIN:VCALENDAR, VERSION, TZ), the events and the tail
 * (END:VCALENDAR); the default writes all three.
 */
public class VCalComposer {
    /**
     * Bit flags combined with '|'. PART_HEAD | PART_EVENTS | PART_TAIL is 13, the full document.
     */
    public static final int PART_HEAD = 1;
    public static final int PART_EVENTS = 4;
    public static final int PART_TAIL = 8;

    /**
     * Indexed by the event's status digit, so "1" gives CONFIRMED.
     */
    private static final String[] STATUS = { "TENTATIVE", "CONFIRMED", "CANCELLED" };

    private final int parts;

    public VCalComposer() {
        this(PART_HEAD | PART_EVENTS | PART_TAIL);
    }

    public VCalComposer(int parts) {
        this.parts = parts;
    }

    /** vcalVersion 2 writes iCalendar 2.0, any other value vCalendar 1.0. */
    public String createVCal(CalendarStruct struct, int vcalVersion) throws VCalException {
        boolean v1 = vcalVersion != 2;
        StringWriter out = new StringWriter();
        VObjectWriter writer = new VObjectWriter(out, v1 ? SyntaxStyle.OLD : SyntaxStyle.NEW);
        try {
            if ((parts & PART_HEAD) != 0) {
                writer.writeBeginComponent("VCALENDAR");
                writer.writeVersion(v1 ? "1.0" : "2.0");
                // TZ is left out when the struct has no timezone.
                write(writer, "TZ", struct.timezone, v1);
            }
            if ((parts & PART_EVENTS) != 0) {
                for (CalendarStruct.EventStruct event : struct.eventList) {
                    writeEvent(writer, event, v1);
                }
            }
            if ((parts & PART_TAIL) != 0) {
                writer.writeEndComponent("VCALENDAR");
            }
            // Pushes buffered output into the StringWriter before its text is taken.
            writer.flush();
        } catch (IOException e) {
            // The IOException is wrapped, so callers handle a single checked exception type.
            throw new VCalException(e.toString());
        }
        return out.toString();
    }

    private void writeEvent(VObjectWriter writer, CalendarStruct.EventStruct event, boolean v1) throws IOException {
        writer.writeBeginComponent("VEVENT");
        write(writer, "SUMMARY", event.title, v1);
        write(writer, "DESCRIPTION", event.description, v1);
        write(writer, "LOCATION", event.event_location, v1);
        write(writer, "DTSTART", event.dtstart, v1);
        write(writer, "DTEND", event.dtend, v1);
        // The duration field is written under the DUE name, and last_date under COMPLETED.
        write(writer, "DUE", event.duration, v1);
        write(writer, "RRULE", event.rrule, v1);
        write(writer, "COMPLETED", event.last_date, v1);
        // Any status that is not a single digit from 0 to 2, such as null or "3", writes no STATUS
        // line; this also keeps the array index in range.
        if (event.status != null && event.status.matches("[0-2]")) {
            write(writer, "STATUS", STATUS[Integer.parseInt(event.status)], v1);
        }
        write(writer, "ALLDAY", event.allDay, v1);
        write(writer, "AVAILABILITY", event.availability, v1);
        write(writer, "ACCESSLEVEL", event.access_level, v1);
        write(writer, "ETIMEZONE", event.event_timezone, v1);
        for (String alarm : event.alarmTimeList) {
            // Alarm strings are written as given, with no encoding or escaping, unlike the fields
            // passed through write.
            if (v1) {
                writer.writeProperty("AALARM", alarm);
            } else {
                writer.writeBeginComponent("VALARM");
                writer.writeProperty("TRIGGER", alarm);
                writer.writeProperty("ACTION", "DISPLAY");
                writer.writeEndComponent("VALARM");
            }
        }
        writer.writeEndComponent("VEVENT");
    }

    /** Text with line breaks or non-ASCII letters is quoted-printable in 1.0, escaped in 2.0. */
    private static void write(VObjectWriter writer, String name, String value, boolean v1) throws IOException {
        if (value == null) {
            return;
        }
        VObjectParameters params = new VObjectParameters();
        if (!v1) {
            value = VObjectPropertyValues.escape(value);
        } else if (!StandardCharsets.US_ASCII.newEncoder().canEncode(value) || value.contains("\n")) {
            params.put("ENCODING", "QUOTED-PRINTABLE");
            params.put("CHARSET", "UTF-8");
        }
        // A null group writes the property name with no group prefix.
        writer.writeProperty(null, name, params, value);
    }
}
