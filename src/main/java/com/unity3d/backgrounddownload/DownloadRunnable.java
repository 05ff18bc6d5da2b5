/*
 * Downloads one file per run, from the base URL joined with the file name into a destination
 * folder, and reports the result to CompletionReceiver as a broadcast with status "s" or "f". It
 * shares static state with DownloadService. It waits while DownloadService.blocking is set and
 * borrows a read buffer by index, which it hands back through resetIndex. It decrements taskCount
 * under lockObj when it finishes. Any failure broadcast sets blocking to true, so runnables that
 * poll the flag stop at their waits until it is cleared.
 */
package com.unity3d.backgrounddownload;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;

public class DownloadRunnable implements Runnable {
    /**
     * A reserve of 104,857,600 bytes (100 MiB) that must stay free beyond the file's own size.
     */
    final static long MARGIN = 1024 * 1024 * 100;
    final static String TAG = "DownloadRunnable";
    private Context context;
    private String domain;
    private String destFolderPath;
    private DownloadInfo info = null;
    private int         index = -1;
    private long    startTime;

    public DownloadRunnable(final Context context, final String domain, final String destFolderPath, final DownloadInfo info, final int index){
        this.context         = context;
        this.domain          = domain;
        this.destFolderPath  = destFolderPath;
        this.index           = index;
        // If info is null, run returns at once and does nothing else.
        if(info != null) {
            this.info = info;
        }
    }

    public static boolean checkFreeStorage(String filePath, long neededSpaceBytes) {
        // The comparison is strict. With 200 MiB free and a 100 MiB file, 200 > 100 + 100 is
        // false, so the download is refused. A null path yields -1, so it is always refused. An
        // unknown length of -1 makes the needed space MARGIN - 1.
        return getAvailableSize(filePath) > (MARGIN + neededSpaceBytes);
    }

    public static long getAvailableSize(String filePath) {
        long availableSize = -1L;
        if (filePath != null) {
            StatFs statfs = new StatFs(filePath);
            // The cast to long comes before the multiply so the product cannot overflow int. For
            // example, 4096-byte blocks × 1,000,000 blocks is 4,096,000,000, which is beyond the
            // int range.
            availableSize = (long)statfs.getBlockSize() * statfs.getAvailableBlocks();
        }
        return availableSize;
    }

    /**
     * Makes up to three attempts and sleeps 100 ms after each failed one, including the last. It
     * returns null if all three fail. Exceptions and interrupts are swallowed.
     */
    public FileOutputStream OpenOutputStream(File file, boolean append) {
        FileOutputStream fileOutputStream = null;
        int count = 0;
        do {
            boolean error = false;
            try {
                fileOutputStream = new FileOutputStream(file, append);
            } catch (Exception e) {
                error = true;
            }
            if (error) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
            count++;
        } while (count < 3 && fileOutputStream == null);
        return fileOutputStream;
    }

    @Override
    public void run() {
        String fileName = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        if(info == null){
            return;
        }
        fileName = info.getFileName();
        boolean isProgressing = true;
        boolean isDone = false;
        // The buffer belongs to slot index for the whole run and is released by resetIndex at the
        // end.
        byte[] local_buf = DownloadService.getBuffer(index);
        try {
            // Wait until downloads are no longer blocked
            while(DownloadService.blocking) {
                Thread.sleep(100);
            }
            // The URL is plain concatenation, so domain must already end with whatever separator
            // the file name needs.
            URL url = new URL(this.domain + fileName);
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
            uc.setAllowUserInteraction(false);
            uc.setInstanceFollowRedirects(true);
            uc.setRequestMethod("GET");
            if(info != null) {
                Map<String, String> headers = info.getHeaders();
                for (Map.Entry<String, String> entry : headers.entrySet() ) {
                    uc.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            uc.setReadTimeout(60000);
            uc.connect();
            int res = uc.getResponseCode();
            String errtmp = "";
            long downloadFileSize = 0;
            if (res == HttpURLConnection.HTTP_OK) {
                // getContentLength gives -1 when the length is unknown. That value flows into the
                // free-space check.
                downloadFileSize = uc.getContentLength();
                dis = new DataInputStream(uc.getInputStream());
                File destFolder = new File(destFolderPath);
                File destFile = new File(destFolder, fileName);
                if (destFile.exists()) {
                    // Deleting first means the append-mode stream below starts from an empty file
                    // instead of extending old content.
                    destFile.delete();
                }
                if (this.checkFreeStorage(destFile.getParent(), downloadFileSize)) {
                    FileOutputStream fs = this.OpenOutputStream(destFile, true);
                    if (fs != null) {
                        dos = new DataOutputStream(new BufferedOutputStream(fs));
                        // The loop waits again after the stream is opened, so a failure raised
                        // elsewhere meanwhile holds this transfer before it reads.
                        while(DownloadService.blocking) {
                            Thread.sleep(100);
                        }
                        startTime = System.currentTimeMillis();
                        // startTime is reset on every non-empty read. A stall over 60 s only sets
                        // the flag; reading still continues until end of stream, and the timeout
                        // is reported afterwards.
                        while (true) {
                            int n = dis.read(local_buf);
                            if (-1 == n) {
                                break;
                            }
                            dos.write(local_buf, 0, n);
                            if(n > 0) {
                                startTime = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - startTime > 60000) {
                                isProgressing = false;
                            }
                        }
                        dos.flush();
                        // The outcome broadcast is held back while blocking is set, so results are
                        // not sent during another task's failure.
                        while(DownloadService.blocking) {
                            Thread.sleep(100);
                        }
                        if(!isProgressing) {
                            this.sendErrorProgressBroadcast(fileName, "timeout");
                        } else {
                            this.sendProgressBroadcast(fileName, "s", errtmp);
                            // The file is marked done only on this success path, and isDone keeps
                            // the close-failure broadcast from following it.
                            DownloadService.SetDownloadState(fileName, DownloadService.STATE_DONE);
                            isDone = true;
                        }
                    } else {
                        errtmp = "NotCreateOutputStream";
                        this.sendErrorProgressBroadcast(fileName, errtmp);
                    }
                } else {
                    errtmp = "STORAGE_SPACE_LOW";
                    this.sendErrorProgressBroadcast(fileName, errtmp);
                }
            } else {
                // Any status other than 200, including other 2xx codes, is reported as a failure
                // carrying the numeric code.
                errtmp = "response:" + res;
                this.sendErrorProgressBroadcast(fileName, errtmp);
            }
        } catch (SocketException e) {
            Log.d(TAG, "" + e);
            this.sendErrorProgressBroadcast(fileName, "SocketException:\n" + e);
        } catch (IOException e) {
            Log.d(TAG, "" + e);
            this.sendErrorProgressBroadcast(fileName, "IOException:\n" + e);
        } catch (Exception e) {
            Log.d(TAG, "" + e);
            this.sendErrorProgressBroadcast(fileName, "Exception:\n" + e);
        } finally {
            boolean suppressException = false;
            // The nested finally blocks make sure dos is still closed when closing dis throws.
            try {
                if(dis != null) {
                    dis.close();
                }
            } catch (IOException ex) {
                Log.d(TAG, "" + ex);
                suppressException = true;
            } finally {
                try {
                    if(dos != null) {
                        dos.close();
                    }
                } catch (IOException ex) {
                    Log.d(TAG, "" + ex);
                    suppressException = true;
                } finally {
                    if (suppressException && !isDone) {
                        // Sent only when no success was broadcast; the output was flushed before
                        // that one.
                        this.sendErrorProgressBroadcast(fileName, "IOException");
                    }
                }
            }
        }
        // Both cleanup steps run on every path except the early return for a null info.
        DownloadService.resetIndex(index);
        synchronized (DownloadService.lockObj) { DownloadService.taskCount--; }
    }

    public void sendErrorProgressBroadcast(String fileName, String errorType){
        // The flag is set before the broadcast, so other runnables are already waiting by the time
        // the receiver sees the failure.
        DownloadService.blocking = true;
        this.sendProgressBroadcast(fileName, "f", errorType);
    }

    protected void sendProgressBroadcast (String fileName, String state, String msg) {
        // The explicit component sends the intent only to CompletionReceiver. The receiver gets
        // the file name, the status, and an error text that is empty on success.
        final Intent intent = new Intent(context, CompletionReceiver.class);
        intent.putExtra("filename", fileName);
        intent.putExtra("status", state);
        intent.putExtra("err", msg);
        intent.setAction("com.unity3d.backgrounddownload.DOWNLOAD_COMPLETE_ACTION");
        context.sendBroadcast(intent);
    }
}
