// Stand-in for the cloud-storage upload client (com.cloud.storage.sdk): the options of an upload.
package com.cloud.storage.sdk.client.model;

public class UploadOptions {

    private String contentType;

    public UploadOptions() {
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
