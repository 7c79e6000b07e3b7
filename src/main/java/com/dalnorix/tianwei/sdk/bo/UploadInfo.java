/*
 * Mutable holder pairing a file name, path and key with a report record and output stream.
 */
package com.dalnorix.tianwei.sdk.bo;

import java.io.ByteArrayOutputStream;

public class UploadInfo {
    public String fileName;
    public String filePath;
    public String fileKey = "applog";
    public BaseInfo info;
    public ByteArrayOutputStream byteArrayOutputStream;
}
