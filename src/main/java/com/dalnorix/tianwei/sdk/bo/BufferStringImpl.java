/*
 * Keeps each compressed text entry as its own byte array in a list, so eviction and draining act
 * on list elements rather than on offsets into one block. addAndZip compresses, makes room through
 * tryRelease, and appends while keeping a running total of compressed bytes. unzip decompresses
 * every entry into one newline-separated stream. Access holds lockObject, and copy yields a
 * snapshot that rejects adds.
 */
package com.dalnorix.tianwei.sdk.bo;

import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.tianwei.sdk.utils.ZipTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 以String方式实现的缓冲
 *
 */
public class BufferStringImpl extends BufferBase {

    /**
     * Entries are held oldest first; a null element is tolerated and skipped by both eviction and
     * unzip.
     */
    private List<byte[]> list;
    private Object lockObject = new Object();
    /**
     * Sum of the lengths of added arrays, lowered by evictions.
     */
    private int currentBufferSize;
    private boolean canChange = false;
    private int deleteSize;


    public BufferStringImpl(int bufferSize) {
        super(bufferSize);
        list = new ArrayList<>(8000);
        // Bytes to free per eviction, e.g. 100 for a capacity of 1000.
        deleteSize = bufferSize / 10;
        canChange = true;
    }

    /**
     * The list is used as passed; canChange stays false, so addAndZip returns false, though reset
     * still clears it.
     */
    public BufferStringImpl(int bufferSize,List<byte[]> list){
        super(bufferSize);
        this.list = list;
    }


    @Override
    public boolean addAndZip(String str) {
        synchronized (lockObject) {
            if (!canChange){
                return false;
            }
            if (TextUtils.isEmpty(str)){
                return false;
            }
            byte[] barr = ZipTools.zip2Bytes(str);
            if (barr == null){
                return false;
            }
            // Runs before the add so the new entry's length counts toward the overflow check.
            tryRelease(barr.length);
            list.add(barr);
            currentBufferSize += barr.length;
            return true;
        }
    }

    private void tryRelease(int addLen){
        synchronized (lockObject) {
            if (currentBufferSize+addLen > bufferSize){
                int readCount = 0;

                //从list 中移除前部的条目
                Iterator<byte[]> byteIterator = list.iterator();
                // Removes the oldest entries until at least deleteSize bytes are gone, e.g.
                // entries of 60 and 60 with deleteSize 100 free 120. The loop stops there whether
                // or not the new entry then fits.
                while (readCount < deleteSize && byteIterator.hasNext()){
                    byte[] currentByte = byteIterator.next();
                    if (currentByte != null) {
                        int currentSize = currentByte.length;
                        readCount += currentSize;
                    }
                    byteIterator.remove();
                }
                //计算缓冲区域的长度
                currentBufferSize -= readCount;
            }

        }
    }


    @Override
    public Pair<ByteArrayOutputStream, Boolean> unzip() {
        synchronized (lockObject) {
            // An empty list yields a null stream and false.
            if (list.size() == 0){
                return new Pair<>(null,false);
            }
            boolean isAnr = false;
            Iterator<byte[]> byteIterator = list.iterator();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                while (byteIterator.hasNext()){
                    byte[] curByte = byteIterator.next();
                    if (curByte != null) {
                        String zipStr = ZipTools.unzip2String(curByte);
                        if (!TextUtils.isEmpty(zipStr)) {
                            zipStr = String.format(RETURN_STR, zipStr);
                            // Only the first hit matters; once isAnr is true, later entries skip
                            // the check.
                            if (!isAnr && checkAnr(zipStr)){
                                isAnr = true;
                            }
                            outputStream.write(zipStr.getBytes());
                        }
                    }
                    // Consumed entries are removed, so the list drains as the stream fills.
                    byteIterator.remove();
                }
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    outputStream.flush();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            return new Pair<>(outputStream,isAnr);
        }
    }

    @Override
    public void reset() {
        synchronized (lockObject) {
            // No canChange check here, so snapshots can be cleared too.
            list.clear();
            currentBufferSize = 0;
        }
    }

    @Override
    public BufferBase copy() {
        synchronized (lockObject) {
            List<byte[]> newList = new ArrayList<>();
            // Only the list is new; the byte arrays in it are shared with this buffer.
            newList.addAll(list);
            // The copy's capacity is the current total, while its own currentBufferSize starts at
            // 0.
            return new BufferStringImpl(currentBufferSize, newList);
        }
    }

    @Override
    public boolean isOver(String preAddStr) {
        if (TextUtils.isEmpty(preAddStr)){
            return false;
        }
        // Compares the raw string's byte length against capacity, before any compression.
        return currentBufferSize + preAddStr.getBytes().length > bufferSize;
    }
}
