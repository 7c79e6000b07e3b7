/*
 * Base for upload strategies: doUpload sends or stores one UploadInfo and reports the outcome as
 * one of the STATUS_UPLOAD codes declared here.
 */
package com.dalnorix.tianwei.sdk.upload;

import com.dalnorix.tianwei.sdk.bo.UploadInfo;

public abstract class BaseUploadImpl {

    public static final int STATUS_UPLOAD_SUCCESS = 1;
    public static final int STATUS_UPLOAD_FAIL = 2;
    public static final int STATUS_UPLOAD_UNNEED = 3;
    public static final int STATUS_UPLOAD_ABANDON = 4;
    public static final int STATUS_UPLOAD_CRASHED = 5;

    public abstract int doUpload(UploadInfo uploadInfo);
}
