/*
 * Wraps an upload stream as a multipart body part. It reports the length given to the constructor
 * as its content length and keeps the upload command it was built with.
 */
package com.zalmevik.cloud.controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class UploadInputStreamBody extends InputStreamBody{
	
	int mLength = 0;
	Controller.CommandFileUpload mCmd;
	
	public UploadInputStreamBody(InputStream in, String filename, int length, Controller.CommandFileUpload cmd) {
		super(in, filename);
		mLength = length;
		mCmd = cmd;
	}
	/**
	 * The reported size is the constructor's length argument, not a count taken from the stream.
	 */
	@Override
	public long getContentLength(){
		return mLength;
	}
	@Override
	public void writeTo(OutputStream out) throws IOException {
	}
}
