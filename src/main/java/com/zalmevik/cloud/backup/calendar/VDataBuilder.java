/*
 * Filled by VCalParser.parse, which only appends to the list and never clears it.
 */
package com.zalmevik.cloud.backup.calendar;

import java.util.ArrayList;
import java.util.List;

/** Collects the components VCalParser reads, in the order they begin. */
public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();
}
