/*
 * Uploads one UploadInfo as a form POST to Logger.reportUrl. Every String field of its info
 * object, inherited ones included, becomes a form parameter, and the byte buffer is sent under
 * fileKey and fileName. The HTTP outcome and the reply's JSON status are then mapped to the
 * BaseUploadImpl status codes.
 */
package com.dalnorix.tianwei.sdk.upload;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.http.HttpClient;
import com.dalnorix.tianwei.sdk.http.HttpResult;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostUploadImpl extends BaseUploadImpl {


    @Override
    public int doUpload(UploadInfo uploadInfo) {

        // Null input returns ABANDON; UploadService re-saves only on FAIL, so such an item is
        // dropped.
        if (uploadInfo == null) {
            return STATUS_UPLOAD_ABANDON;
        }

        BaseInfo info = uploadInfo.info;
        if (info == null) {
            return STATUS_UPLOAD_ABANDON;
        }

        Map<String, String> params = new HashMap<>();
        try {
            // 得到info的class对象
            Class c = info.getClass();
            // Walks up the class chain so that fields declared in superclasses are sent too,
            // stopping before Object.
            while (c != Object.class) {
                // getDeclaredFields()返回Field对象的一个数组包括私有的，公有的，保护的，包内的
                Field[] field = c.getDeclaredFields();
                for (int i = 0; field != null && i < field.length; i++) {
                    Field f = field[i];
                    // setAccessible(true)修改字段的访问权为true可以访问所有范围的字段，但是这种不符合面向对象，破坏了对象的封装性
                    f.setAccessible(true);
                    // Only fields whose declared type is exactly String are taken; a null value is
                    // still put under the field name.
                    if (f.getGenericType().toString().equals("class java.lang.String")) {
                        params.put(f.getName(), (String) f.get(info));
                    }
                }
                c = c.getSuperclass();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        HttpResult result = HttpClient.getInstance().postForm(Logger.reportUrl,
                uploadInfo.fileKey, uploadInfo.fileName,
                uploadInfo.byteArrayOutputStream, params);

        // A null result or code is ABANDON, while any non-SUCCESS code is FAIL, which the caller
        // may retry.
        if (result == null || result.code == null) {
            return STATUS_UPLOAD_ABANDON;
        }
        if (result.code != HttpResult.Result.SUCCESS) {
            return STATUS_UPLOAD_FAIL;
        }

        try {
            // Only a JSON object with status "success" counts as success; any other or missing
            // status is FAIL, and unparseable data is ABANDON.
            JSONObject jsonObject = new JSONObject(result.data);
            String status = jsonObject.optString("status", "");
            if ("success".equals(status)) {
                return STATUS_UPLOAD_SUCCESS;
            }
            return STATUS_UPLOAD_FAIL;
        } catch (JSONException e) {
            e.printStackTrace();
            return STATUS_UPLOAD_ABANDON;
        }
    }
}
