package com.android.vcard;

import com.github.mangstadt.vinnie.VObjectProperty;

/** Stand-in for the platform vCard library: receives what a VCardParser reads, entry by entry. */
public interface VCardInterpreter {
    /**
     * Lacks the platform interface's onVCardStarted and onVCardEnded.
     */
    void onEntryStarted();

    /** One property of the current entry, quoted-printable already decoded. */
    void onPropertyCreated(VObjectProperty property);

    void onEntryEnded();
}
