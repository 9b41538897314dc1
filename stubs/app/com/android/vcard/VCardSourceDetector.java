package com.android.vcard;

import com.github.mangstadt.vinnie.VObjectProperty;

/**
 * Stand-in for the platform vCard library: estimates the type and charset of a vCard source.
 * The type is always the generic one; the charset is the first CHARSET parameter met, if any.
 */
public class VCardSourceDetector implements VCardInterpreter {
    private String charset;

    public int getEstimatedType() {
        // This stub always gives the default type, while the platform detector infers a type from
        // vendor-specific properties.
        return VCardConfig.VCARD_TYPE_DEFAULT;
    }

    public String getEstimatedCharset() {
        return charset;
    }

    @Override
    public void onEntryStarted() {
    }

    @Override
    public void onPropertyCreated(VObjectProperty property) {
        if (charset == null) {
            charset = property.getParameters().first("CHARSET");
        }
    }

    @Override
    public void onEntryEnded() {
    }
}
