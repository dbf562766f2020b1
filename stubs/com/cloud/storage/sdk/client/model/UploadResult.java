// Stand-in for the cloud-storage upload client (com.cloud.storage.sdk): where an upload was stored.
package com.cloud.storage.sdk.client.model;

import java.io.File;

public class UploadResult {

    private final String bucket;
    private final String objectKey;
    private final File file;
    private final String eTag;

    public UploadResult(String bucket, String objectKey, File file, String eTag) {
        this.bucket = bucket;
        this.objectKey = objectKey;
        this.file = file;
        this.eTag = eTag;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObjectKey() {
        return objectKey;
    }

    /** The stored file on this machine. */
    public File getFile() {
        return file;
    }

    /** MD5 of the stored bytes, in hex. */
    public String getETag() {
        return eTag;
    }
}
