/*
 * Holds the fields of one text message as read back from a backup; only the subscription id can
 * change after construction.
 */
package com.zalmevik.cloud.backup.vmsg;

import android.text.TextUtils;

public class ShortMessage {

    private long ts;

    private int sub_id;

    private String from;

    private String to;

    private String body;

    /**
     * The constructor always overwrites this field and boxType, even with null, so these initial
     * values never survive.
     */
    private String read = "READ";

    private String boxType = "INBOX";

    private long date_sent;

    public ShortMessage(long ts, int sub_id, String from, String to,
            String body, String statusString, String boxTypeString, long dateSent) {
        super();
        this.ts = ts;
        this.sub_id = sub_id;
        this.from = from;
        this.to = to;
        this.body = body;
        this.read = statusString;
        this.boxType = boxTypeString;
        this.date_sent = dateSent;
    }

    public long getTS() {
        return this.ts;
    }

    public String getBody() {
        return this.body;
    }

    public String getFrom() {
        return this.from;
    }

    public String getTo() {
        return this.to;
    }

    public String getBoxType() {
        return this.boxType;
    }

    public boolean isRead() {
        // A message counts as read unless its status is UNREAD in any letter case, and a null or
        // empty status also counts as read, so "unread" gives false and null gives true.
        return TextUtils.isEmpty(this.read) || !this.read.equalsIgnoreCase(UNREAD_STATUS);
    }

    public int getSub_id() {
        return sub_id;
    }

    public void setSub_id(int sub_id) {
        this.sub_id = sub_id;
    }

    public long getDateSent() {
        return date_sent;
    }

    private static final String UNREAD_STATUS = "UNREAD";
}
