/*
 * Extends the multipart FileBody with a reference to an upload command. Its writeTo override
 * returns at once, so streaming this body sends none of the file's bytes.
 */
package com.zalmevik.cloud.controller;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class UploadFileBody extends FileBody {

	Controller.CommandFileUpload mCmd;

	public UploadFileBody(File file, String mimeType,
			Controller.CommandFileUpload cmd) {
		super(file, mimeType);
		mCmd = cmd;
	}

	// Writes nothing to the output stream.
	@Override
	public void writeTo(OutputStream out) throws IOException {
		return;
	}
}
