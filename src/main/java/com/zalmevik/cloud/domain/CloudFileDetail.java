/*
 * Exposes a file's name, size and upload time, all as strings.
 */
package com.zalmevik.cloud.domain;

public interface CloudFileDetail {
    String getName();
    String getSize();
    String getUploadTime();
}
