/*
 * Callbacks that a transfer polls while bytes move: progress so far, the least gap between
 * progress calls, and whether to go on.
 */
package com.baidu.pcs;

/**
 * Progress of a facade upload or download. toContinue() is asked while bytes flow; false stops
 * the transfer.
 */
public interface BaiduPCSStatusListener {

    void onProgress(long bytes, long total);

    /** The least time in ms between two onProgress calls. */
    long progressInterval();

    boolean toContinue();
}
