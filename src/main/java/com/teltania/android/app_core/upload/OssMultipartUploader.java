/*
 * Uploads a local file to an OSS bucket as a multipart upload. upload reads the whole file into
 * part requests on a shared queue, then starts five UploadWorker threads that poll parts, upload
 * them and collect their ETags. Failed parts are requeued through retryPart. After all workers
 * join, a set aborted flag aborts the upload on the server and returns false; otherwise the ETags
 * are sorted by part number and the upload is completed. The queue, ETag list, retry table and
 * flag are shared by all workers.
 */
package com.teltania.android.app_core.upload;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.AbortMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.PartETag;
import com.alibaba.sdk.android.oss.model.UploadPartRequest;
import com.alibaba.sdk.android.oss.model.UploadPartResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OssMultipartUploader {
    OSS oss;

    File file;
    String bucketName;
    String objectKey;

    List<Thread> workers = new Vector<Thread>();
    List<PartETag> partETags = new Vector<PartETag>();
    ConcurrentLinkedQueue<UploadPartRequest> pendingParts = new ConcurrentLinkedQueue<UploadPartRequest>();
    /**
     * Retry count per part number, read and updated by retryPart.
     */
    Hashtable<Integer, Integer> retryCounts = new Hashtable<Integer, Integer>();
    boolean aborted = false;

    public OssMultipartUploader(OSS oss, String bucketName, String objectKey, File file) {
        this.oss = oss;
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.file = file;
    }

    /**
     * Each part may be requeued three times, so it gets four attempts; the fourth failure returns
     * false, which makes the worker set aborted. Example: the count goes 1, 2, 3 on the first
     * three failures, and 4 > 3 on the fourth.
     */
    boolean retryPart(UploadPartRequest part) {
        Integer retryCount = retryCounts.get(part.getPartNumber());
        if (retryCount==null)
            retryCount = Integer.valueOf(0);

        retryCount = Integer.valueOf(retryCount.intValue()+1);
        if (retryCount.intValue()>3)
            return false;
        else {
            retryCounts.put(part.getPartNumber(), retryCount);
            pendingParts.offer(part);
            return true;
        }
    }

    void waitForWorkers() {
        for (Thread worker : workers) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    /**
     * Workers finish parts in any order, so this insertion sort orders the tags by part number:
     * each tag goes after every tag already placed with a number up to its own. Example: tags
     * arriving 3, 1, 2 build [3], then [1, 3], then [1, 2, 3].
     */
    List<PartETag> sortPartETags(List<PartETag> etags) {
        List<PartETag> r = new ArrayList<PartETag>();

        for (PartETag e : etags) {
            int pos = 0;
            for (PartETag e1 : r) {
                if (e1.getPartNumber()<=e.getPartNumber())
                    pos++;
            }
            r.add(pos, e);
        }
        return r;
    }
    public boolean upload() throws IOException, ClientException, ServiceException {
        if (!file.exists() || !file.isFile()) {
            throw new FileNotFoundException();
        }

        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucketName, objectKey);
        InitiateMultipartUploadResult result = oss.initMultipartUpload(request);
        String uploadId = result.getUploadId();




        // Aims at about 100 parts, with a floor of 128 KiB. Example: a 50 MiB file gives
        // 524,288-byte parts, 100 in all; a 5 MiB file falls to the floor and gives 40 parts.
        long partSize = file.length()/100;
        if (partSize <= 128*1024)
            partSize = 128*1024;
        InputStream input = new FileInputStream(file);
        long total = file.length();
        long uploadSize = 0;
        int partNumber = 1;
        while (uploadSize<total) {
            // The last part takes whatever is left, so it may be shorter. The whole file is held
            // in memory before any upload starts.
            int remaining = (int)Math.min(partSize, total-uploadSize);
            byte[] partData = IOUtils.readStreamAsBytesArray(input, remaining);
            UploadPartRequest uploadPartRequest = new UploadPartRequest(bucketName, objectKey, uploadId, partNumber);
            uploadPartRequest.setPartContent(partData);

            pendingParts.offer(uploadPartRequest);

            uploadSize += remaining;
            partNumber += 1;
        }
        input.close();

        for (int i=0;i<5;i++) {
            Thread worker = new UploadWorker(oss);
            worker.start();
            workers.add(worker);
        }

        // Workers stop when the queue is empty or aborted is set, so this returns only after every
        // part has succeeded or one part has run out of retries.
        waitForWorkers();

        if (aborted) {
            AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(bucketName, objectKey, uploadId);
            oss.abortMultipartUpload(abortMultipartUploadRequest);

            return false;
        } else {
            partETags = sortPartETags(partETags);
            CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(bucketName, objectKey, uploadId, partETags);

            oss.completeMultipartUpload(completeMultipartUploadRequest);

            return true;
        }
    }


    class UploadWorker extends Thread {
        OSS oss;

        UploadWorker(OSS oss) {
            this.oss = oss;
        }
        @Override
        public void run() {
            UploadPartRequest part = pendingParts.poll();
            // A part requeued by retryPart is picked up by the next poll, possibly by this same
            // worker, since a worker exits as soon as the queue looks empty.
            while (part!=null && !aborted) {
                try {
                    UploadPartResult result = this.oss.uploadPart(part);
                    partETags.add(new PartETag(part.getPartNumber(), result.getETag()));
                } catch (ClientException e) {
                    if (!retryPart(part)) {
                        aborted = true;
                        return;
                    }
                } catch (ServiceException e) {
                    if (!retryPart(part)) {
                        aborted = true;
                        return;
                    }
                }
                part = pendingParts.poll();
            }
        }
    }
}
