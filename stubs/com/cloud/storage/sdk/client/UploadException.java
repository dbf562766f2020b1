// Stand-in for the cloud-storage upload client (com.cloud.storage.sdk): an upload that failed.
package com.cloud.storage.sdk.client;

public class UploadException extends Exception {

    public UploadException(String message) {
        super(message);
    }

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
