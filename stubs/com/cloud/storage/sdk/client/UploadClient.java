// Stand-in for the cloud-storage upload client (com.cloud.storage.sdk, the app's OSS-style image
// storage): a storage on this machine. An upload writes the bytes to <root>/<bucket>/<objectKey>,
// and read() gives them back. The root is the System property cloud.storage.dir when set, else
// the app's files dir + "/cloud-storage".
package com.cloud.storage.sdk.client;

import android.content.Context;

import com.cloud.storage.sdk.client.callback.UploadCallback;
import com.cloud.storage.sdk.client.model.UploadRequest;
import com.cloud.storage.sdk.client.model.UploadResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class UploadClient {

    public static final String ROOT_PROPERTY = "cloud.storage.dir";

    private final File root;

    public UploadClient(Context context) {
        String dir = System.getProperty(ROOT_PROPERTY);
        this.root = dir != null && dir.length() > 0 ? new File(dir) : new File(context.getFilesDir(), "cloud-storage");
    }

    public UploadClient(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    /** The file an object is (or would be) stored in. */
    public File getFile(String bucket, String objectKey) throws UploadException {
        if (bucket == null || bucket.length() == 0 || objectKey == null || objectKey.length() == 0) {
            throw new UploadException("bucket and object key must not be empty");
        }
        if (bucket.contains("/") || bucket.contains("..") || objectKey.contains("..") || objectKey.startsWith("/")) {
            throw new UploadException("invalid bucket or object key: " + bucket + "/" + objectKey);
        }
        return new File(new File(root, bucket), objectKey);
    }

    /** Stores the request's bytes; blocks until they are written. */
    public UploadResult upload(UploadRequest request) throws UploadException {
        if (request.getData() == null) {
            throw new UploadException("no data to upload");
        }
        File file = getFile(request.getBucket(), request.getObjectKey());
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UploadException("cannot create " + dir);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(request.getData());
        } catch (IOException e) {
            throw new UploadException("cannot write " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return new UploadResult(request.getBucket(), request.getObjectKey(), file, md5(request.getData()));
    }

    /** Stores the request's bytes on a worker thread and reports to the callback there. */
    public void asyncUpload(final UploadRequest request, final UploadCallback<UploadRequest, UploadResult> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UploadResult result;
                try {
                    result = upload(request);
                } catch (UploadException e) {
                    if (callback != null) {
                        callback.onFailure(request, e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(request, result);
                }
            }
        }, "UploadClient").start();
    }

    /** The bytes stored as objectKey in bucket. */
    public byte[] read(String bucket, String objectKey) throws UploadException {
        File file = getFile(bucket, objectKey);
        if (!file.isFile()) {
            throw new UploadException("no such object: " + bucket + "/" + objectKey);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UploadException("cannot read " + file, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
