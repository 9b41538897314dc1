/*
 * Decodes UTF-16LE backup text, splits it into lines and scans for BEGIN:VMSG. For each block, an
 * inner loop collects fields until END:VMSG and builds one ShortMessage. A count of VENV openings
 * tells the sender from the recipient. A block without a time stamp or body aborts the whole
 * parse.
 */
package com.zalmevik.cloud.backup.vmsg;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what VMessageComposer writes: VMSG blocks whose first VCARD holds the sender, a VCARD in
 * a VENV the recipient, and whose VBODY holds a "Date:" line followed by the body.
 */
public class VMessageParser extends AbstractStringMessageParser {

    @Override
    public Charset getCharset() {
        return Charset.forName("UTF-16LE");
    }

    @Override
    public ShortMessage[] parseMessage(String msg) throws ParseException {
        List<ShortMessage> messages = new ArrayList<ShortMessage>();
        // The -1 limit keeps trailing empty strings, so blank lines at the end of a body are not
        // lost.
        String[] lines = msg.split("\n", -1);
        for (int n = 0; n < lines.length; n++) {
            if (!lines[n].trim().equals("BEGIN:VMSG")) {
                continue;
            }
            // -1 means "not seen". A block must set ts, while subId and dateSent may stay -1.
            long ts = -1;
            long dateSent = -1;
            int subId = -1;
            String from = "";
            String to = "";
            String status = "";
            String box = "";
            StringBuilder body = null;
            int venv = 0;
            boolean inCard = false;
            // Shares n with the outer loop, so the outer scan resumes after this block. The
            // END:VMSG line must match exactly, untrimmed.
            for (n++; n < lines.length && !lines[n].equals("END:VMSG"); n++) {
                String line = lines[n];
                if (body != null) {
                    if (line.equals("END:VBODY")) {
                        break;
                    }
                    body.append(line).append('\n');
                } else if (line.equals("BEGIN:VENV")) {
                    // A TEL seen before any VENV is the sender. After the first VENV, each TEL
                    // overwrites the recipient, so the last one wins.
                    venv++;
                } else if (line.equals("BEGIN:VCARD") || line.equals("END:VCARD")) {
                    // TEL lines count only while inside a VCARD.
                    inCard = line.startsWith("BEGIN");
                } else if (line.equals("BEGIN:VBODY")) {
                    body = new StringBuilder();
                    // Skips the Date: line so that it does not become part of the body.
                    if (n + 1 < lines.length && lines[n + 1].startsWith("Date:")) {
                        n++;
                    }
                } else if (inCard && line.startsWith("TEL:")) {
                    if (venv == 0) {
                        from = line.substring(4);
                    } else {
                        to = line.substring(4);
                    }
                } else if (line.startsWith("X-MESSAGE-TS:")) {
                    ts = number(line);
                } else if (line.startsWith("X-MESSAGE-SUBID:")) {
                    subId = (int) number(line);
                } else if (line.startsWith("X-MESSAGE-DATESENT:")) {
                    dateSent = number(line);
                } else if (line.startsWith("X-IRMC-STATUS:")) {
                    status = line.substring(line.indexOf(':') + 1);
                } else if (line.startsWith("X-IRMC-BOX:")) {
                    box = line.substring(line.indexOf(':') + 1);
                }
            }
            if (body == null || ts == -1) {
                throw new ParseException("vMessage without a time stamp or body", n);
            }
            // the composer ends the body with a line feed of its own
            String text = body.length() > 0 ? body.substring(0, body.length() - 1) : "";
            messages.add(new ShortMessage(ts, subId, from, to, text, status, box, dateSent));
        }
        // Text with no VMSG block is an error unless it is blank; blank text yields an empty
        // array.
        if (messages.isEmpty() && !msg.trim().isEmpty()) {
            throw new ParseException("no vMessage found", 0);
        }
        return messages.toArray(new ShortMessage[messages.size()]);
    }

    private static long number(String line) throws ParseException {
        try {
            // Takes the value after the first colon, trimmed. "X-MESSAGE-TS: 1700" gives 1700, and
            // a non-number raises ParseException.
            return Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
        } catch (NumberFormatException e) {
            throw new ParseException(line, 0);
        }
    }
}
