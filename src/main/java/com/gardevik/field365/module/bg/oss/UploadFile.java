/*
 * Pairs a local file path with its storage key and a thumbnail flag.
 */
package com.gardevik.field365.module.bg.oss;

public class UploadFile {
    public String filePath;
    public String fileKey;
    public boolean isThumb;

}
