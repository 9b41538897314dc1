/*
 * Wraps a single address string. parse tokenizes free text with Android's RFC 822 tokenizer and
 * keeps only addresses that have exactly one '@', which must be neither the first nor the last
 * character.
 */
package com.zalmevik.cloud.login;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;

/**
 * An e-mail address (RFC 822), as parsed from user input.
 */
public class Address {
    private final String mAddress;

    public Address(String address) {
        // Stored as given without any check; only parse validates the form.
        mAddress = address;
    }

    /**
     * The addresses in text, each with a local part and a domain around one '@'; none for null
     * or empty text.
     */
    public static Address[] parse(String text) {
        ArrayList<Address> addresses = new ArrayList<Address>();
        if (text != null) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(text)) {
                String address = token.getAddress();
                int at = address == null ? -1 : address.indexOf('@');
                // For example, "a@b" passes, while "@b", "a@" and "a@b@c" are dropped.
                if (at > 0 && at == address.lastIndexOf('@') && at < address.length() - 1) {
                    addresses.add(new Address(address));
                }
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }
}
