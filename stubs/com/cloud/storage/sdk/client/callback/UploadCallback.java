// Stand-in for the cloud-storage upload client (com.cloud.storage.sdk): told, on the upload's
// worker thread, how an asyncUpload ended.
package com.cloud.storage.sdk.client.callback;

public interface UploadCallback<Request, Result> {
    void onSuccess(Request request, Result result);

    void onFailure(Request request, Exception exception);
}
