/*
 * Downloads a list of files in parallel on the service's worker thread, driven by the extras of
 * each intent. onHandleIntent marks every file as waiting in a static map, allocates one 4096-byte
 * buffer and one flag per parallel slot, then polls every 100 ms and submits a DownloadRunnable
 * for each waiting file that can claim a free slot. The static buffer, flags, map and the volatile
 * blocking and end switches are the state it shares with other code, which pauses or stops the
 * loop. When the loop ends, the pool is shut down and the static state is cleared.
 */
package com.unity3d.backgrounddownload;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat$MediaControllerImplApi21$ExtraBinderRequestResultReceiver0;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadService extends IntentService {
	
	static final String TAG = "DownloadService";

	static {
		MediaControllerCompat$MediaControllerImplApi21$ExtraBinderRequestResultReceiver0.a();
	}
	
	/**
	 * Guards claiming and freeing of flags and the taskCount increment.
	 */
	static Object lockObj = new Object();
	static byte[][] buffer = null;
	/**
	 * flags[i] is true while slot i, and so buffer[i], is claimed; both are null outside a run.
	 */
	static boolean[] flags = null;
	/**
	 * Duplicate file names share one entry, so a repeated file is submitted only once per run.
	 */
	static HashMap<String, Integer> download = null;

	public static final Integer STATE_WAIT = 1;
	public static final Integer STATE_DOWNLOADING = 2;
	public static final Integer STATE_DONE = 3;

	public static volatile int taskCount = 0;

	public DownloadService() {
		// バックグランドでダウンロードを行なうIntentServiceを継承
		super("DownloadService");
	}
	public static volatile Boolean blocking = false;
	/**
	 * end starts true, so a run submits nothing unless something sets it to false.
	 */
	public static volatile Boolean end = true;

	/**
	 * Returns false when no run is active, because the map is null then.
	 */
	static boolean SetDownloadState(String fileName, Integer state) {
		if (download != null) {
			download.put(fileName, state);
			return true;
		}
		return false;
	}

	static byte[] getBuffer(int slotNo) {
		return buffer[slotNo];
	}
	/**
	 * Claims the lowest free slot; for example, flags {true,false} returns 1 and sets flags[1] to
	 * true, while all-true flags return -1.
	 */
	public static int getIndex() {
		synchronized(lockObj) {
			for (int i=0; i<flags.length; i++) {
				if (flags[i] == false) {
					flags[i] = true;
					return i;
				}
			}
		}
		return -1;
	}
	public static void resetIndex(int slotNo) {
		synchronized(lockObj) {
			// flags is null once the service has ended while this task still ran.
			if (flags != null) {
				flags[slotNo] = false;
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle intentBundle = intent.getExtras();
		if (intentBundle == null) {
			Log.d(TAG, "bundle == null");
			return;
		}

		// カウントアップして並列実行数制御
		taskCount = 0;

		// インテントから実行に必要な情報を取り出す
		int parallelNum = intentBundle.getInt("parallelNum", 1);
		String domain = intentBundle.getString("domain");
		String destFolderPath = intentBundle.getString("destFolderPath");
		ArrayList<DownloadInfo> dlList = intent.getParcelableArrayListExtra("dlList");

		// ダウンロードリストを作る
		download = new HashMap<String, Integer>();
		for (Iterator<DownloadInfo> iterator = dlList.iterator(); iterator.hasNext();) {
			DownloadInfo info = iterator.next();
			download.put(info.getFileName(), STATE_WAIT);
		}

		// 並列数だけのバッファを持つ
		buffer = new byte[parallelNum][4096];
		flags = new boolean[parallelNum];
		for (int i=0; i<flags.length; i++) {
			flags[i] = false;
		}

		// プールのインスタンスを生成
		ExecutorService pool = null;
		try {
			pool = Executors.newFixedThreadPool(parallelNum);

			for (;;) {
				// 一時停止中は待機
				if (blocking == true) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// do nothing
					}
					continue;
				}

				for (Iterator<DownloadInfo> iterator = dlList.iterator(); iterator.hasNext();) {
					if (end == true) {
						break;
					}
					if (blocking == true) {
						break;
					}
					DownloadInfo info = iterator.next();
					String fileName = info.getFileName();

					if (taskCount >= parallelNum) {
						// 並列数制限
						break;
					} else {
						if (download.containsKey(fileName)) {
							int state = download.get(fileName);
							if (state == STATE_WAIT) {

								int slotNum = -1;
								// Blocks the whole loop, retrying every 100 ms, until a running
								// task frees a slot.
								do {
									slotNum = getIndex();
									if (slotNum < 0) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											// do nothing
										}
									}
								} while (slotNum < 0);

								// ダウンロードタスクを登録して実行 並列数制限があるので即時実行ではない
								pool.submit(new DownloadRunnable(this.getBaseContext(), domain, destFolderPath, info, slotNum));
								// Marking the file as downloading right after submitting keeps the
								// next scan from submitting it again.
								download.put(fileName, STATE_DOWNLOADING);
								synchronized(lockObj) { taskCount++; }
							}
						}
					}
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// do nothing
				}
				// The inner break only leaves the scan, so end is checked again here to leave the
				// outer loop.
				if (end == true) {
					break;
				}
			}
		} finally {
			pool.shutdown();
		}
		// 待機処理
		try {
			// Waits up to 60 s for running tasks, then interrupts them and waits up to 60 s more.
			if (pool.awaitTermination(60, TimeUnit.SECONDS) == false) {
				pool.shutdownNow();
				if (pool.awaitTermination(60, TimeUnit.SECONDS) == false) {
					System.err.println("Pool did not terminate");
				}
			}
		} catch (InterruptedException ex) {
			pool.shutdownNow();
			Thread.currentThread().interrupt();
		}
		// With these nulled, SetDownloadState returns false and resetIndex does nothing.
		download = null;
		buffer = null;
		flags = null;
	}
}
