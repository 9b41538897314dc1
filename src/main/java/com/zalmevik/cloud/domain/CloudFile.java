/*
 * Describes a cloud entry: id, path, renamable name, type, download address, file flag.
 */
package com.zalmevik.cloud.domain;

public interface CloudFile {
    String getId();
    String getPath();
    String getName();
    void setName(String name);
    String getType();
    String getDownloadUrl();
    boolean isFile();
}
