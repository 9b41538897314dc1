package com.android.vcard;

import com.github.mangstadt.vinnie.VObjectProperty;

/** Stand-in for the platform vCard library: counts the entries of a vCard source. */
public class VCardEntryCounter implements VCardInterpreter {
    private int count;

    public int getCount() {
        return count;
    }

    @Override
    public void onEntryStarted() {
    }

    @Override
    public void onPropertyCreated(VObjectProperty property) {
    }

    @Override
    public void onEntryEnded() {
        count++;
    }
}
