package com.zalmevik.cloud.space.local.utils.data;

/**
 * A set of media items, the input of a Clustering.
 */
public abstract class MediaSet {
}
