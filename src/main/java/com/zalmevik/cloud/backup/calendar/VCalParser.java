/*
 * Drives a streaming VObjectReader with callbacks. Each component start creates a VNode, appends
 * it to the builder's flat list and pushes it on a stack of open components. Each property is
 * attached to the innermost open component, and each end pops one. Nesting is not recorded: a
 * VALARM inside a VEVENT is just the next node in the list.
 */
package com.zalmevik.cloud.backup.calendar;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataAdapter;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads vCalendar 1.0 and iCalendar 2.0 text into a VDataBuilder: a VNode for each component
 * in the order it begins, each with its own properties (quoted-printable decoded, 2.0 text
 * unescaped), and tells the version it read.
 */
public class VCalParser {
    /**
     * Stays 1.0 when no VERSION line appears. It is not reset by parse, so one instance keeps the
     * last version it read.
     */
    private String version = "1.0";

    /** "vcalendar1.0" or "vcalendar2.0", after parse. */
    public String getVcalVersion() {
        return "vcalendar" + version;
    }

    public void parse(String data, final VDataBuilder builder) throws VCalException {
        final Deque<VNode> open = new ArrayDeque<VNode>();
        VObjectReader reader = new VObjectReader(new StringReader(data), SyntaxRules.iCalendar());
        // Caret sequences in parameter values are not decoded.
        reader.setCaretDecodingEnabled(false);
        // Quoted-printable values with no CHARSET parameter are decoded as UTF-8.
        reader.setDefaultQuotedPrintableCharset(StandardCharsets.UTF_8);
        try {
            reader.parse(new VObjectDataAdapter() {
                @Override
                public void onComponentBegin(String name, Context context) {
                    VNode node = new VNode();
                    node.VName = name;
                    builder.vNodeList.add(node);
                    open.push(node);
                }

                @Override
                public void onComponentEnd(String name, Context context) {
                    // Removes the innermost open component without comparing names; poll returns
                    // null rather than throwing when nothing is open.
                    open.poll();
                }

                @Override
                public void onVersion(String value, Context context) {
                    version = value.trim();
                }

                @Override
                public void onProperty(VObjectProperty property, Context context) {
                    // Properties outside any component, such as a stray line before the first
                    // BEGIN, are dropped.
                    if (open.isEmpty()) {
                        return;
                    }
                    PropertyNode prop = new PropertyNode();
                    prop.propName = property.getName();
                    String value = property.getValue();
                    // Only 2.0 text is unescaped, so "a\,b" becomes "a,b". Properties read before
                    // the VERSION line are treated as 1.0.
                    prop.propValue = version.equals("2.0") ? VObjectPropertyValues.unescape(value) : value;
                    prop.propValue_vector = VObjectPropertyValues.parseSemiStructured(value);
                    open.peek().propList.add(prop);
                }
            });
        } catch (IOException e) {
            throw new VCalException(e.toString());
        }
        // The input is accepted only if the first node is VCALENDAR and every component that began
        // has also ended.
        if (builder.vNodeList.isEmpty() || !builder.vNodeList.get(0).VName.equalsIgnoreCase("VCALENDAR")
                || !open.isEmpty()) {
            throw new VCalException("not a complete vCalendar");
        }
    }
}
