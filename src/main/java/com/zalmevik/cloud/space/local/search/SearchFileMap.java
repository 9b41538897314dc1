package com.zalmevik.cloud.space.local.search;

import java.io.File;
import java.util.ArrayList;

/** The files found by a search, in the order found. */
public class SearchFileMap extends ArrayList<File> {
}
