/*
 * Keeps a process-wide pool of reusable 256x256 ARGB_8888 bitmaps behind a lazily created
 * singleton, pre-filled with six of them. Callers take bitmaps with dequeue and return them with
 * enqueue, and every queue access locks on the pool instance.
 */
package com.zalmevik.cloud.space.local.utils;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.Queue;

public class BitmapPool {
	private static final String TAG = "BitmapPool";
	private static final int MAX_SIZE = 6;
	/**
	 * Highest queue size seen so far; it starts at the pre-fill count and rises in enqueue.
	 */
	private static int sLargestSize = MAX_SIZE;
	private static final int TILE_SIZE = 256;
	

    private static BitmapPool sInstance;

	public synchronized static BitmapPool getInstance() {
		if (sInstance == null)
			sInstance = new BitmapPool();
			return sInstance;

    }
	
	/**
	 * Field initializers run before this body, so bmQueue exists before it is filled.
	 */
	private BitmapPool() {
		for (int i = 0; i < MAX_SIZE; i++) {
			bmQueue.add(Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888));
		}
	}
	
	
	protected Queue<Bitmap> bmQueue = new LinkedList<Bitmap>();
	

	
	public boolean isEmpty() {
		synchronized (this) {
			return bmQueue.isEmpty();
		}
	}
	
	/**
	 * Never returns null: an empty pool allocates a new bitmap instead of waiting.
	 */
	public Bitmap dequeue() {
		synchronized (this) {
			Bitmap bm = null;
			if (!bmQueue.isEmpty())
				bm = bmQueue.remove();
			else
				bm = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
			return bm;
		}
	}
	
	public void enqueue(Bitmap bm) {
		synchronized (this) {
			bmQueue.add(bm);
			if (size() > sLargestSize)
				sLargestSize = size();
		}
	}
	
	
	public int size() {
		synchronized (this) {
			return bmQueue.size();
		}
	}
	
	/**
	 * Matches by reference identity, not by pixel content; a null bitmap gives false.
	 */
	public boolean ifExists(Bitmap bm) {
		synchronized(this) {
			boolean flag = false;
			if(bm!=null)
			{
				for (Bitmap bm_in : bmQueue) {
					if (bm == bm_in)			
						return true;
				}
			}
			return flag;
		}
	}
}
