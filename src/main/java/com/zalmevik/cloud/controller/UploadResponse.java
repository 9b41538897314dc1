package com.zalmevik.cloud.controller;

public class UploadResponse{
	/**
	 * Starts at 1 unless a parsed status element overwrites it.
	 */
	public int status = 1;
	public String id;    // object id
	public String path;  // file path;
}
