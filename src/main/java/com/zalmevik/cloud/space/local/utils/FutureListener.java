/*
 * Callback that receives a Future once that Future has finished.
 */
package com.zalmevik.cloud.space.local.utils;

public interface FutureListener<T> {
	public void onFutureDone(Future<T> future);
}
