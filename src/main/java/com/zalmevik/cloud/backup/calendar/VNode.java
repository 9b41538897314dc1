/*
 * A flat record: child components are not linked here, but follow it in the builder's list.
 */
package com.zalmevik.cloud.backup.calendar;

import java.util.ArrayList;
import java.util.List;

/** One component (VCALENDAR, VEVENT, VTODO, VALARM...) with its own properties. */
public class VNode {
    public String VName;
    public List<PropertyNode> propList = new ArrayList<PropertyNode>();
}
