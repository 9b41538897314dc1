package com.android.vcard;

import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardNestedException;
import com.android.vcard.exception.VCardVersionException;
import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataAdapter;
import com.github.mangstadt.vinnie.io.VObjectReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform vCard library (not served; see README): reads the vCards of one
 * version from a UTF-8 stream and hands each entry to the interpreters. A VERSION of another
 * value throws VCardVersionException, a vCard inside another VCardNestedException, a source
 * without any vCard VCardException. vinnie does the line work.
 */
public abstract class VCardParser {
    private final String version;
    private final List<VCardInterpreter> interpreters = new ArrayList<VCardInterpreter>();

    VCardParser(String version) {
        this.version = version;
    }

    public void addInterpreter(VCardInterpreter interpreter) {
        interpreters.add(interpreter);
    }

    public void parse(InputStream is, VCardInterpreter interpreter) throws IOException, VCardException {
        addInterpreter(interpreter);
        parse(is);
    }

    /**
     * No cancel() is offered, unlike the platform parser, so a parse stops only at the stream's
     * end or on a failure.
     */
    public void parse(InputStream is) throws IOException, VCardException {
        final VCardException[] failure = new VCardException[1];
        final int[] entries = new int[1];
        VObjectReader reader = new VObjectReader(new InputStreamReader(is, StandardCharsets.UTF_8),
                SyntaxRules.vcard());
        reader.setCaretDecodingEnabled(false);
        reader.setDefaultQuotedPrintableCharset(StandardCharsets.UTF_8);
        reader.parse(new VObjectDataAdapter() {
            private boolean inCard;

            private void fail(VCardException e, Context context) {
                failure[0] = e;
                context.stop();
            }

            @Override
            public void onComponentBegin(String name, Context context) {
                if (!name.equalsIgnoreCase("VCARD")) {
                    return;
                }
                if (inCard) {
                    fail(new VCardNestedException("vCard inside a vCard at line " + context.getLineNumber()), context);
                    return;
                }
                inCard = true;
                entries[0]++;
                for (VCardInterpreter interpreter : interpreters) {
                    interpreter.onEntryStarted();
                }
            }

            @Override
            public void onVersion(String value, Context context) {
                if (!value.trim().equals(version)) {
                    fail(new VCardVersionException("vCard " + value + " given to a " + version + " parser"), context);
                }
            }

            @Override
            public void onProperty(VObjectProperty property, Context context) {
                if (inCard) {
                    for (VCardInterpreter interpreter : interpreters) {
                        interpreter.onPropertyCreated(property);
                    }
                }
            }

            @Override
            public void onComponentEnd(String name, Context context) {
                if (inCard && name.equalsIgnoreCase("VCARD")) {
                    inCard = false;
                    for (VCardInterpreter interpreter : interpreters) {
                        interpreter.onEntryEnded();
                    }
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        if (entries[0] == 0) {
            throw new VCardException("no vCard found");
        }
    }
}
