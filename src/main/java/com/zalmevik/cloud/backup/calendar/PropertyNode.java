/*
 * Filled by VCalParser. propValue_vector is split from the raw value, before any 2.0 unescaping.
 */
package com.zalmevik.cloud.backup.calendar;

import java.util.List;

/** One property of a vCalendar component: its name, its value and the value split at ';'. */
public class PropertyNode {
    public String propName;
    public String propValue;
    public List<String> propValue_vector;
}
