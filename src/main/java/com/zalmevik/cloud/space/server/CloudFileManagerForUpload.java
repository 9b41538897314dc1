package com.zalmevik.cloud.space.server;

/**
 * 专门用于上传文件
 */
public class CloudFileManagerForUpload extends CloudFileManager {

}
