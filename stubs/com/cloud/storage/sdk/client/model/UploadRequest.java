// Stand-in for the cloud-storage upload client (com.cloud.storage.sdk): bytes to store as
// objectKey in bucket.
package com.cloud.storage.sdk.client.model;

public class UploadRequest {

    private final String bucket;
    private final String objectKey;
    private final byte[] data;
    public UploadOptions options;

    public UploadRequest(String bucket, String objectKey, byte[] data) {
        this.bucket = bucket;
        this.objectKey = objectKey;
        this.data = data;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public byte[] getData() {
        return data;
    }

    public void setOptions(UploadOptions options) {
        this.options = options;
    }

    public UploadOptions getOptions() {
        return options;
    }
}
