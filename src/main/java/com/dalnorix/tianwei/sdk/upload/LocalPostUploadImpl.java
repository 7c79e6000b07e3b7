/*
 * Saves the upload to the local cache through ZipFlieTools and reports success whatever the save
 * did.
 */
package com.dalnorix.tianwei.sdk.upload;

import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

public class LocalPostUploadImpl extends BaseUploadImpl {

	@Override
	public int doUpload(UploadInfo uploadInfo) {
		ZipFlieTools.saveZipFile(uploadInfo);
		return STATUS_UPLOAD_SUCCESS;
	}
}
