/*
 * Runs a background thread that drains a queue of UploadInfo items and hands each one to the
 * strategy picked in start. add queues an item and wakes the thread. When the queue is empty in
 * service mode, the thread pulls saved items from disk. end clears the running flag and wakes the
 * thread so it leaves its loop.
 */
package com.dalnorix.tianwei.sdk.upload;

import android.text.TextUtils;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.utils.AppUtils;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

import java.util.LinkedList;

public class UploadService {

	private static UploadService instance;
	private final LinkedList<UploadInfo> uploadList = new LinkedList<UploadInfo>(); // 上报日志暂存list
	private final Object waitObject = new Object(); // 上报线程相关变量
	private BaseUploadImpl uploadClient;
	/**
	 * Set in start and cleared in end; the thread checks it on each pass, and start ignores repeat
	 * calls while it is true.
	 */
	private volatile Boolean isRunning = false;// 初始状态为停止

	private UploadService() {
	}

	public static synchronized UploadService getInstance() {
		if (instance == null) {
			instance = new UploadService();
		}
		return instance;
	}

	/**
	 * 启动上报服务
	 */
	public synchronized void start(int uploadMode) {
		if (isRunning) {
			return;
		}
		isRunning = true;

		if (uploadMode == Logger.UPLOAD_MODE_LOCAL) {
			uploadClient = new LocalPostUploadImpl(); // 设置上报接口
		} else if (uploadMode == Logger.UPLOAD_MODE_SERVICE) {
			uploadClient = new HttpPostUploadImpl(); // 设置上报接口
		}
		UploadThread uploadThread = new UploadThread();
		uploadThread.start(); // 启动线程

	}

	// 终止线程
	public void end() {
		// Clears the flag and wakes a thread blocked in waitThread, so it sees the flag and ends.
		isRunning = false;
		notifyThread();
	}

	public void add(UploadInfo uploadInfo) {
		synchronized (uploadList) {
			uploadList.add(uploadInfo);
		}
		notifyThread();
	}

	private class UploadThread extends Thread {

		private boolean run = true;

		@Override
		public void run() {
			try {
				while (run && isRunning && !this.isInterrupted()) {
					// Goes ahead when a network is connected, or when neither service mode nor a
					// manual trigger needs one; otherwise it checks again after one second.
					if ((Logger.uploadMode != Logger.UPLOAD_MODE_SERVICE && !Logger.isTriggerUploadToService)
							|| AppUtils.isConnected()) {
						UploadInfo uploadInfo = getUploadInfo();
						if (uploadInfo == null) {
							waitThread();
						} else {
							int status;
							// 如果需要手动上传
							if (Logger.isTriggerUploadToService) {
								// 手动上传改为false
								Logger.isTriggerUploadToService = false;
								if (uploadClient == null
										|| !(uploadClient instanceof HttpPostUploadImpl)) {
									status = new HttpPostUploadImpl().doUpload(uploadInfo);
								} else {
									status = uploadClient.doUpload(uploadInfo);
								}
							} else {
								status = uploadClient.doUpload(uploadInfo);
							}

							if (status == BaseUploadImpl.STATUS_UPLOAD_SUCCESS) {
								// 上传成功
								if (!TextUtils.isEmpty(uploadInfo.filePath)) {
									ZipFlieTools
											.deleteLogZipFileByPath(uploadInfo.filePath);
								}
							} else if (status == BaseUploadImpl.STATUS_UPLOAD_FAIL) {

								// The failure count lives in info and is saved with it; e.g. with
								// retryMaxCount 3, counts 0 and 1 are raised and re-saved, but a
								// failure at count 2 (2+1 not < 3) drops the item.
								int uploadFailCount = uploadInfo.info
										.getUploadFailCount();
								// 上传失败 并且 失败数+1小于 最大重试次数
								if ((uploadFailCount + 1) < Logger.retryMaxCount) {
									// 增加失败数
									uploadInfo.info
											.setUploadFailCount(uploadFailCount + 1);
									ZipFlieTools.saveZipFile(uploadInfo);
								}

							}
						}
					} else {
						sleep(1000);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes queued items in the order they were added; only an empty queue in service mode falls
	 * back to a cached directory, which is deleted as it is read.
	 */
	private UploadInfo getUploadInfo() {
		synchronized (this.uploadList) {
			if (uploadList.size() > 0) {
				return this.uploadList.pop();
			}

			if (Logger.uploadMode == Logger.UPLOAD_MODE_SERVICE) {
				// 如果实时上传模式，去读取文件的缓存
				UploadInfo uploadInfo = ZipFlieTools
						.readLatestLogZipFileAndRemove();
				if (uploadInfo != null) {
					return uploadInfo;
				}
			}
			return null;
		}
	}

	/**
	 * 上报线程等待
	 */
	private void waitThread() {
		synchronized (waitObject) {
			try {
				// Checked under waitObject, so an add after getUploadInfo found none is not missed.
				if (uploadList.isEmpty()) {
					waitObject.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 唤醒上报线程
	 */
	private void notifyThread() {
		synchronized (waitObject) {
			try {
				waitObject.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
