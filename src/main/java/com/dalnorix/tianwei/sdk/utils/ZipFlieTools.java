/*
 * Keeps pending uploads in a logCatCache directory under Logger.zipFileSaveDirectoryPath, with one
 * subdirectory per upload. Each subdirectory holds the payload bytes in a file named
 * fileKey_fileName and the serialized info in a file named UploadInfo. saveZipFile writes such a
 * subdirectory, evicting the least recently modified one when the count reaches
 * Logger.zipFileMaxSize. The read methods rebuild an UploadInfo from a subdirectory, and
 * deleteLogZipFileByPath removes it after upload.
 */
package com.dalnorix.tianwei.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ZipFlieTools {

	/**
	 * 保存需要上报的log到file
	 */
	public static void saveZipFile(UploadInfo uploadInfo) {
		try {

			File file = checkDirectroyIsExists();
			// 获取缓存目录下的文件夹
			File[] zipDirectorys = file.listFiles();

			// 如果zip文件夹数量达到缓存设置大小
			if (zipDirectorys.length >= Logger.zipFileMaxSize) {
				orderByDate(zipDirectorys);
				// 删除最旧的一个
				ZipFlieTools.deleteAllFilesOfDir(zipDirectorys[zipDirectorys.length - 1]);
			}

			// The directory is named with the current time from LoggerTime; if that name already
			// exists, mkdir fails and nothing is saved.
			File zipFile = new File(file.getAbsolutePath() + "/" + LoggerTime.getCurrentTime());
			if (zipFile.mkdir()) {
				// The payload name joins key and name with an underscore, which the readers split
				// on to get them back.
				File zipLogcat = new File(zipFile.getAbsolutePath() + "/" + uploadInfo.fileKey + "_" + uploadInfo.fileName);

				if (zipLogcat.createNewFile()) {
					FileOutputStream fileOutputStream = new FileOutputStream(zipLogcat);
					uploadInfo.byteArrayOutputStream.writeTo(fileOutputStream);
					fileOutputStream.flush();
					fileOutputStream.close();
				} else {
					Log.e("ZipFlieTools", "zip文件创建失败");
				}

				File uploadInfoFile = new File(zipFile.getAbsolutePath() + "/UploadInfo");
				if (uploadInfoFile.createNewFile()) {
					FileOutputStream fileOutputStream = new FileOutputStream(uploadInfoFile);
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
					// Uses Java serialization, so the info object's class must be Serializable for
					// the readers to cast it back to BaseInfo.
					objectOutputStream.writeObject(uploadInfo.info);
					objectOutputStream.flush();
					objectOutputStream.close();
					fileOutputStream.close();
				} else {
					Log.e("ZipFlieTools", "上报字段文件创建失败");
				}

			} else {
				Log.e("ZipFlieTools", "zip文件夹创建失败");
			}

		} catch (Exception e) {
			Log.e("ZipFlieTools", "保存文件出错");
			e.printStackTrace();
		}
	}

	/**
	 * Builds one UploadInfo per cache subdirectory without deleting anything; any read error
	 * discards the whole list and returns null.
	 */
	public static ArrayList<UploadInfo> readAllLogZipFile() {
		ArrayList<UploadInfo> list = new ArrayList<UploadInfo>();
		try {
			File file = ZipFlieTools.checkDirectroyIsExists();
			// 获取缓存目录下的文件夹
			File[] zipDirectorys = file.listFiles();

			for (File zipDirectory : zipDirectorys) {
				File[] zipFiles = zipDirectory.listFiles();
				UploadInfo uploadInfo = new UploadInfo();
				String fileKey = "";
				String fileName = "";
				for (File zipFile : zipFiles) {

					FileInputStream fileInputStream = new FileInputStream(zipFile);
					// A name containing an underscore marks the payload file; any other file is
					// read as the serialized info.
					if (zipFile.getName().contains("_")) {
						ByteArrayOutputStream inputBuffer = new ByteArrayOutputStream();
						byte[] inputBytes = new byte[1024];
						int count;
						// 读取到byte数组中
						while ((count = fileInputStream.read(inputBytes)) != -1) {
							inputBuffer.write(inputBytes, 0, count);
							uploadInfo.byteArrayOutputStream = inputBuffer;
						}
						String[] split = zipFile.getName().split("_");
						fileKey = split[0];
						fileName = split[1];

					} else {
						ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
						uploadInfo.info = (BaseInfo) inputStream.readObject();
					}
					fileInputStream.close();
				}
				uploadInfo.fileKey = fileKey;
				uploadInfo.fileName = fileName;
				uploadInfo.filePath = zipDirectory.getAbsolutePath();
				list.add(uploadInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ZipFlieTools", "读取全部zip文件出错");
			return null;
		}
		return list;
	}

	/**
	 * 多线程调用该方法
	 */
	public synchronized static UploadInfo readLatestLogZipFileAndRemove() {
		UploadInfo uploadInfo = ZipFlieTools.readLatestLogZipFile();
		if (uploadInfo != null && !TextUtils.isEmpty(uploadInfo.filePath)) {
			// Deleted right after reading, so a failed upload survives only if the caller saves it
			// again.
			ZipFlieTools.deleteLogZipFileByPath(uploadInfo.filePath);
		}
		return uploadInfo;
	}

	/**
	 * 读取最前一个zip文件
	 */
	private static UploadInfo readLatestLogZipFile() {
		try {
			File file = ZipFlieTools.checkDirectroyIsExists();
			// 获取缓存目录下的文件夹
			File[] zipDirectorys = file.listFiles();
			if (zipDirectorys == null || zipDirectorys.length == 0) {
				return null;
			}
			UploadInfo uploadInfo = new UploadInfo();
			// With more than one directory, index 0 is the most recently modified.
			if (zipDirectorys.length > 1) {
				orderByDate(zipDirectorys);
			}

			File zipDirectory = zipDirectorys[0];

			File[] zipFiles = zipDirectory.listFiles();

			String fileKey = "";
			String fileName = "";
			// Follows the same layout rule as readAllLogZipFile: the underscore file fills the
			// bytes and fileKey/fileName, and the other file fills info.
			for (File zipFile : zipFiles) {

				FileInputStream fileInputStream = new FileInputStream(zipFile);
				if (zipFile.getName().contains("_")) {
					ByteArrayOutputStream inputBuffer = new ByteArrayOutputStream();
					byte[] inputBytes = new byte[1024];
					int count;
					// 读取到byte数组中
					while ((count = fileInputStream.read(inputBytes)) != -1) {
						inputBuffer.write(inputBytes, 0, count);
						uploadInfo.byteArrayOutputStream = inputBuffer;
					}
					String[] split = zipFile.getName().split("_");
					fileKey = split[0];
					fileName = split[1];
				} else {
					ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
					uploadInfo.info = (BaseInfo) inputStream.readObject();
				}
				fileInputStream.close();
			}

			uploadInfo.fileKey = fileKey;
			uploadInfo.fileName = fileName;
			uploadInfo.filePath = zipDirectory.getAbsolutePath();

			return uploadInfo;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ZipFlieTools", "读取zip文件出错");
			return null;
		}

	}

	/**
	 * 删除指定位置的log文件
	 */
	public static boolean deleteLogZipFileByPath(String path) {
		File file = new File(path);
		if (file.exists()) { // 判断文件夹是否存在
			return ZipFlieTools.deleteAllFilesOfDir(file);
		}
		return false;
	}

	/**
	 * 删除一个目录下面的所有文件
	 */
	private static boolean deleteAllFilesOfDir(File path) {
		try {
			if (!path.exists()) {
				return false;
			}
			if (path.isFile()) {
				return path.delete();
			}
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteAllFilesOfDir(files[i]);
			}
			return path.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 判断log缓存目录是否存在，不存在则创建
	 */
	private static File checkDirectroyIsExists() {
		// Only the last level is created, so the parent directory must already exist.
		File file = new File(Logger.zipFileSaveDirectoryPath + "/logCatCache");
		if (!file.exists()) {
			file.mkdir();
		}
		return file;
	}

	/**
	 * Sorts in place, newest first: e.g. times 100, 300, 200 become 300, 200, 100, so index 0 is
	 * the newest and the last index the oldest.
	 */
	private static void orderByDate(File[] zipDirectorys) {
		/**
		 * 将log文件按最近修改进行排序
		 */
		Arrays.sort(zipDirectorys, new Comparator<File>() {
			@Override
			public boolean equals(Object obj) {
				return true;
			}

			@Override
			public int compare(File lhs, File rhs) {
				// Returns the sign of the difference rather than the long difference itself, which
				// would not fit the int result.
				long diff = lhs.lastModified() - rhs.lastModified();
				if (diff > 0)
					return -1;
				else if (diff == 0)
					return 0;
				else
					return 1;
			}

		});
	}

}
