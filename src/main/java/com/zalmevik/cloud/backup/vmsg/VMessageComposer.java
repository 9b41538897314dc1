/*
 * Writes a file of vMessage records, one per text message, through a single output stream held in
 * mWriter. Callers must call onInit first, which creates or truncates the file and opens the
 * stream, then addOneMessage once per message, and finally flushToDisk, which closes the stream.
 * Each record holds the timestamp, subscription id, optional sent date, read state and box, an
 * address card and a body envelope. Sent and draft messages carry the address in an extra nested
 * envelope instead of the first card.
 */
package com.zalmevik.cloud.backup.vmsg;

import android.util.Log;

import com.zalmevik.cloud.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes messages as vMessage 1.1 text with vCard 2.1 address cards. Each line is UTF-16
 * little-endian text without its byte order mark.
 */
public class VMessageComposer {
    private static final String TAG = "VMessageComposer";

    private static final String BEGIN_MARKER = "BEGIN:";

    private static final String END_MARKER = "END:";

    private static final String VERSION = "VERSION:";

    private static final String TS_TAG = "X-MESSAGE-TS:";

    private static final String SUBID_TAG = "X-MESSAGE-SUBID:";
    private static final String DATESENT_TAG = "X-MESSAGE-DATESENT:";
    private static final String STATE_TAG = "X-IRMC-STATUS:";

    private static final String READ_TAG = "READ";

    private static final String UNREAD_TAG = "UNREAD";

    private static final String MAILBOX_TAG = "X-IRMC-BOX:";

    private static final String INBOX_TAG = "INBOX";

    private static final String SENT_TAG = "SENT";

    private static final String DRAFT_TAG = "DRAFT";

    private static final String VMSG_TAG = "VMSG";

    private static final String VCARD_TAG = "VCARD";

    private static final String NAME_TAG = "N:";

    private static final String TEL_TAG = "TEL:";

    private static final String VENV_TAG = "VENV";

    private static final String VBODY_TAG = "VBODY";

    private static final String DATE_TAG = "Date:";

    private static final String VMESSAGEVERSION = "1.1";

    private static final String VCARDVERSION = "2.1";

    /**
     * The type codes addOneMessage accepts; any other value gets no X-IRMC-BOX line and is handled
     * like an inbox message for the address.
     */
    private static final int SENT = 2;

    private static final int INBOX = 1;

    private static final int DRAFT = 3;

    public VMessageComposer() {

    }

    /** The text in UTF-16LE after a byte order mark, which the writes below skip. */
    private static byte[] bytes(String text) throws IOException {
        // For example "TEL:" gives 10 bytes, 2 for the mark and 2 for each character, so each
        // write sends 8 bytes starting at offset 2.
        return ("\uFEFF" + text).getBytes("UTF-16LE");
    }

    /**
     * Null until onInit succeeds; addOneMessage and flushToDisk both write through it, and
     * flushToDisk closes it.
     */
    private FileOutputStream mWriter = null;

    public boolean onInit(String fileName)
    {
        boolean ret = false;
        try {
            File file = new File(fileName);
            // createNewFile leaves an existing file alone, but opening the stream with append
            // false then empties it, so each onInit starts a fresh file.
            file.createNewFile();
            mWriter = new FileOutputStream(fileName, false);
            if (mWriter == null) {
                Log.d(TAG, "mWriter create error ");
            }else {
                ret = true;
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException " + e);
        } catch (IOException e) {
            Log.d(TAG, "IOException " + e);
        }
        return ret;
    }

    /**
     * Appends one record: date goes into the body's Date: line as given, ts, subid and dateSent
     * are written as decimal numbers, and read picks READ or UNREAD.
     */
    public void addOneMessage(String body, String address,
            long ts, String date, int type, boolean read, int subid, long dateSent) {
        byte[] tmpBuf;
        Utility.d(TAG, "addOneMessage subid: "+subid+" "+body+" "+address+" "+date+" "+type+" "+read + " " + dateSent);
        // A null body is rejected before anything is written, so no part of its record goes into
        // the file.
        if (body == null) {
            Log.e(TAG, "body shouldn't be null.");
            return;
        }
        // An IOException anywhere below is only logged, and the lines after it are not written for
        // this message.
        try {
            // VMSG; the first two bytes of each encoding are the byte order mark and are skipped
            tmpBuf = bytes(BEGIN_MARKER + VMSG_TAG);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            // Every line ends with the two bytes 0x0a then 0, a little-endian UTF-16 line feed.
            mWriter.write(0x0a);
            mWriter.write(0);

            // VERSION
            tmpBuf = bytes(VERSION + VMESSAGEVERSION);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

            // TS_TAG
            tmpBuf = bytes(TS_TAG + ts);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

            // SUBID_TAG
            tmpBuf = bytes(SUBID_TAG + subid);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);
            // DATESENT_TAG
            if (dateSent != -1) {
                tmpBuf = bytes(DATESENT_TAG + dateSent);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);
            }

            // STATE_TAG
            if (read) {
                tmpBuf = bytes(STATE_TAG + READ_TAG);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);
            } else {
                tmpBuf = bytes(STATE_TAG + UNREAD_TAG);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);
            }

            // MAILBOX_TAG
            switch (type) {
                case INBOX:
                    tmpBuf = bytes(MAILBOX_TAG + INBOX_TAG);
                    mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                    mWriter.write(0x0a);
                    mWriter.write(0);
                    break;
                case SENT:
                    tmpBuf = bytes(MAILBOX_TAG + SENT_TAG);
                    mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                    mWriter.write(0x0a);
                    mWriter.write(0);
                    break;
                case DRAFT:
                    tmpBuf = bytes(MAILBOX_TAG + DRAFT_TAG);
                    mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                    mWriter.write(0x0a);
                    mWriter.write(0);
                    break;
                default:
                    Log.e(TAG, "error: invoid type = " + type);
                    break;
            }

            // VCARD
            tmpBuf = bytes(BEGIN_MARKER + VCARD_TAG);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

            // VCARDVERSION
            tmpBuf = bytes(VERSION + VCARDVERSION);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

            // NAME_TAG
            tmpBuf = bytes(NAME_TAG);
            // The card's name line is always empty; only TEL carries data.
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

            // TEL_TAG
            if (type != SENT && type != DRAFT) {
                tmpBuf = bytes(TEL_TAG + address);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);
            } else {
                tmpBuf = bytes(TEL_TAG);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);
            }

            // END VCARD
            tmpBuf = bytes(END_MARKER + VCARD_TAG);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);
            // Sent and draft records open an extra VENV holding a card with the address, so their
            // envelopes nest two deep and need the second END:VENV further down.
            if (type == SENT || type == DRAFT) {
                // BEGIN VENV
                tmpBuf = bytes(BEGIN_MARKER + VENV_TAG);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);

                // VCARD
                tmpBuf = bytes(BEGIN_MARKER + VCARD_TAG);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);

                // VERSION
                tmpBuf = bytes(VERSION + VCARDVERSION);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);

                // NAME_TAG
                tmpBuf = bytes(NAME_TAG);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);

                // TEL_TAG
                tmpBuf = bytes(TEL_TAG + address);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);

                // END VCARD
                tmpBuf = bytes(END_MARKER + VCARD_TAG);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);

            }
            // BEGIN VENV
            tmpBuf = bytes(BEGIN_MARKER + VENV_TAG);
            // This envelope holds the body for every type.
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

            // BEGIN VBODY
            tmpBuf = bytes(BEGIN_MARKER + VBODY_TAG);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

            // DATE_TAG and date
            tmpBuf = bytes(DATE_TAG + date);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

            // body
            tmpBuf = bytes(body);
            Utility.d(TAG, "tmpbuf length is : "+tmpBuf.length+" body is : "+body);
            // An empty body encodes to just the 2 mark bytes, so only the line feed is written for
            // it.
            if ( tmpBuf.length >2 )
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);
            
            // END VBODY
            tmpBuf = bytes(END_MARKER + VBODY_TAG);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

            // Together with the END:VENV below, this closes both envelopes of a sent or draft
            // record; inbox records have one envelope and get only the second one.
            if (type == SENT || type == DRAFT) {
                // END VENV
                tmpBuf = bytes(END_MARKER + VENV_TAG);
                mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
                mWriter.write(0x0a);
                mWriter.write(0);
            }
            // END VENV
            tmpBuf = bytes(END_MARKER + VENV_TAG);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);
            // END:VMSG ends the record, and the next addOneMessage call starts another one
            // directly after it.
            tmpBuf = bytes(END_MARKER + VMSG_TAG);
            mWriter.write(tmpBuf, 2, tmpBuf.length - 2);
            mWriter.write(0x0a);
            mWriter.write(0);

        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e);
        }

    }

    /**
     * Closes the stream as well as flushing it, so it must be the last call; it returns false if
     * either step throws.
     */
    public boolean flushToDisk() {
        try {
            mWriter.flush();
            mWriter.close();
        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e);
            return false;
        }
        return true;
    }

}
