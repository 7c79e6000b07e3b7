/*
 * Stores compressed text entries back to back in one fixed-size byte array, with a parallel list
 * of entry lengths marking the boundaries. addAndZip compresses a string, lets tryRelease evict
 * the oldest entries when the new one would overflow, and then appends it. unzip walks the length
 * list to slice out, decompress and join every entry. All mutation holds lockObject. copy produces
 * a snapshot whose canChange stays false, so it can be drained but not added to.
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
 * 以byte方式实现的缓冲
 *
 */
public class BufferByteImpl extends BufferBase {

    /**
     * Live bytes run from offset 0 to currentBufferSize; tryRelease shifts the survivors down to
     * keep that layout.
     */
    private byte[] buffer;
    /**
     * Minimum bytes freed per eviction, a tenth of capacity, e.g. 100 for 1000; integer division
     * gives 0 below a capacity of 10.
     */
    private int deleteSize ;
    /**
     * Compressed length of each entry in insertion order; summing a prefix of it gives an entry's
     * offset.
     */
    private List<Integer> bufferIndexList;
    private int currentBufferSize;
    private Object lockObject = new Object();
    /**
     * Set only by the public constructor; snapshots built by copy keep false.
     */
    private boolean canChange = false;


    public BufferByteImpl(int bufferSize) {
        super(bufferSize);
        deleteSize = bufferSize / 10;
        buffer = new byte[bufferSize];
        bufferIndexList = new ArrayList<>(1000);
        canChange = true;
    }

    /**
     * Uses the given array and list without copying them and leaves canChange false; deleteSize
     * and currentBufferSize stay 0.
     */
    public BufferByteImpl(int bufferSize,byte[] buffer,List<Integer> bufferIndexList){
        super(bufferSize);
        this.buffer = buffer;
        this.bufferIndexList = bufferIndexList;
    }


    @Override
    public boolean addAndZip(String str) {
        synchronized (lockObject){
            if (!canChange){
                return false;
            }
            if (TextUtils.isEmpty(str)){
                return false;
            }
            // Each entry is compressed on its own so unzip can decompress it independently.
            byte[] barr = ZipTools.zip2Bytes(str);
            if (barr == null){
                return false;
            }
            // Must run before the copy so that buffer and currentBufferSize already reflect the
            // freed space.
            tryRelease(barr.length);
            //先移动数据
            System.arraycopy(barr,0, buffer,currentBufferSize,barr.length);
            //记录数据
            currentBufferSize += barr.length;
            bufferIndexList.add(barr.length);
            return true;
        }
    }

    /**
     * 移除前部的长度为deleteSize的数据
     */
    private void tryRelease(int addLen){
        synchronized (lockObject) {
            // Drops whole oldest entries until at least deleteSize bytes are freed and the new
            // entry fits, so more may go, e.g. entries of 60 and 60 with deleteSize 100 free 120.
            if (currentBufferSize+addLen > bufferSize){
                int readCount = 0;

                //从bufferIndexList 中移除标记的条数
                Iterator<Integer> integerIterator = bufferIndexList.iterator();
                while ((readCount < deleteSize || currentBufferSize - readCount + addLen > bufferSize)
                        && integerIterator.hasNext()){
                    int currentSize = integerIterator.next();
                    readCount += currentSize;
                    integerIterator.remove();
                }
                //计算缓冲区域的长度
                currentBufferSize -= readCount;
                //申请一个新的内存区域并移动数据
                // The surviving bytes move to offset 0 in a fresh array of full capacity.
                byte[] newByte = new byte[bufferSize];
                // Removed entries are the oldest and sit at the front, and readCount is their
                // total length, so copying from readCount keeps exactly the survivors.
                System.arraycopy(buffer,readCount,newByte,0,currentBufferSize);
                buffer = newByte;
            }

        }
    }

    @Override
    public Pair<ByteArrayOutputStream, Boolean> unzip() {
        synchronized (lockObject) {
            // Returned with a null stream when nothing is buffered.
            Pair<ByteArrayOutputStream,Boolean> retPair = new Pair<>(null,false);
            if (bufferIndexList.size() == 0){
                return retPair;
            }
            //取出缓冲区内的所有数据
            boolean isAnr = false;
            Iterator<Integer> integerIterator = bufferIndexList.iterator();
            int offset = 0;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                while (integerIterator.hasNext()){
                    int size = integerIterator.next();
                    if (size > 0) {
                        //读取出数据
                        byte[] curByte = new byte[size];
                        System.arraycopy(buffer,offset, curByte,0,size);
                        //解压出来成字符串
                        String zipStr = ZipTools.unzip2String(curByte);
                        if (!TextUtils.isEmpty(zipStr)) {
                            //补充一个回车在字符串上，写入到输出流
                            zipStr = String.format(RETURN_STR,zipStr);
                            outputStream.write(zipStr.getBytes());
                            if (!isAnr && checkAnr(zipStr)) {
                                isAnr = true;
                            }
                        }
                    }
                    // offset advances by every size, including entries skipped as empty, so it
                    // stays aligned with the next entry.
                    offset += size;
                    // Each consumed length leaves the list, so a second unzip finds nothing.
                    integerIterator.remove();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return new Pair<>(outputStream,isAnr);
        }
    }

    @Override
    public void reset() {
        synchronized (lockObject) {
            if (!canChange){
                return;
            }
            // Only the bookkeeping is cleared; old bytes stay in the array until later adds
            // overwrite them.
            currentBufferSize = 0;
            bufferIndexList.clear();
        }
    }

    @Override
    public BufferBase copy() {
        synchronized (lockObject) {
            List<Integer> newBufferIndexList = new ArrayList<>();
            newBufferIndexList.addAll(bufferIndexList);
            // The snapshot array is trimmed to the live bytes, and that length becomes the copy's
            // bufferSize.
            byte[] newByteBuffer = new byte[currentBufferSize];
            System.arraycopy(buffer,0,newByteBuffer,0,currentBufferSize);
            return new BufferByteImpl(currentBufferSize,newByteBuffer,newBufferIndexList);
        }
    }

    @Override
    public boolean isOver(String preAddStr) {
        if (TextUtils.isEmpty(preAddStr)){
            return false;
        }
        // Measures the string's uncompressed bytes in the default charset, not its compressed
        // size.
        return currentBufferSize + preAddStr.getBytes().length > bufferSize;
    }
}
