/*
 * Abstract contract for a bounded buffer of compressed text entries. Implementations compress on
 * add and decompress everything into one stream on unzip, reporting whether any entry mentions
 * anr. bufferSize is the capacity each subclass measures against.
 */
package com.dalnorix.tianwei.sdk.bo;

import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayOutputStream;

public abstract class BufferBase {

    protected int bufferSize ;
    /**
     * Format that appends a newline after each decompressed entry.
     */
    protected static final String RETURN_STR = "%s\n";

    public BufferBase(int bufferSize){
        this.bufferSize = bufferSize;
    }

    /**
     * 压缩并添加到缓存
     * @param str
     * @return
     */
    public abstract boolean addAndZip(String str);

    /**
     * 解压出缓存的数据
     * @return
     */
    public abstract Pair<ByteArrayOutputStream,Boolean> unzip();

    /**
     * 清理缓存
     */
    public abstract void reset();

    /**
     * 复制缓存
     * @return
     */
    public abstract BufferBase copy();

    /**
     * 传入下条数据进行预先判断是否超出上限
     * @param preAddStr
     * @return
     */
    public abstract boolean isOver(String preAddStr);

    /**
     * 检查字符串中是否包含anr关键字
     *
     * @param str 源字符串
     * @return 返回是否存在
     */
    public boolean checkAnr(String str){
        if (TextUtils.isEmpty(str)){
            return false;
        }
        // Lower-casing makes the match case-insensitive, so "ANR in main" matches, as does any
        // word merely containing those letters.
        str = str.toLowerCase();
        return str.contains("anr");
    }
}
