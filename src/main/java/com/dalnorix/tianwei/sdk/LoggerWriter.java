/*
 * Owns the shared log buffer and decides what enters it. write(String) drops lines that the filter
 * rejects. In auto mode, when a line would overflow the buffer, it first uploads a copy of the
 * buffer and resets it, then appends the line. write(priority, tag, content) formats the SDK's own
 * messages in logcat's time format so they take the same path. All buffer access holds lockObject.
 */
package com.dalnorix.tianwei.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.dalnorix.tianwei.sdk.bo.AutoInfo;
import com.dalnorix.tianwei.sdk.bo.BufferBase;
import com.dalnorix.tianwei.sdk.bo.BufferStringImpl;
import com.dalnorix.tianwei.sdk.utils.LoggerTime;
import com.dalnorix.tianwei.sdk.utils.TagKeywords;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LoggerWriter {

    private static LoggerWriter instance;
    private BufferBase bufferBase;

    private final Object lockObject = new Object();

    private LoggerWriter() {
        // Capacity is taken from Logger.logFileMaxSize once, at the first getInstance; later
        // changes do not resize it.
        bufferBase = new BufferStringImpl(Logger.logFileMaxSize);
    }

    /**
     * Matches logcat -v time headers of the form MM-dd HH:mm:ss.SSS D/Tag( 123): text; the groups
     * are the time, level letter, tag and pid.
     */
    private static Pattern sPattern = Pattern.compile(
            "^(\\d+-\\d+ \\d+(?:[.:]\\d+){3,4})\\s*(\\w)/(.+?)\\s*\\(\\s*(\\d+)\\)\\s*:.*");

    static synchronized LoggerWriter getInstance() {
        if (instance == null) {
            instance = new LoggerWriter();
        }
        return instance;
    }

    boolean write(String str) {
        synchronized (lockObject) {
            // A true from filter means drop; the false returned here is not counted toward
            // LoggerService's line limit.
            if (filter(str)) {
                return false;
            }
            // In pull mode a full buffer is not uploaded here, and the line is still passed to
            // addAndZip.
            if (bufferBase.isOver(str)) {
                if (LoggerService.getInstance().isAuto()) {
                    Log.d(Logger.TAG, "autoUpload");
                    autoUpload(Logger.ERROR_CODE_INITIATIVE);
                    bufferBase.reset();
                }
            }
            // This result is what LoggerService counts toward maxLineNum.
            return bufferBase.addAndZip(str);
        }
    }

    void write(int priority, String tag, String content) {
        write(buildLogString(priority, tag, content));
    }

    private String buildLogString(int priority, String tag, String str) {
        // SimpleDateFormat is not thread-safe, so a new one per call avoids sharing.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        String date = formatter.format(LoggerTime.currentTimeMillis());
        // VERBOSE and any unknown priority keep the I/ default.
        String priStr = "I/";
        switch (priority) {
            case Logger.VERBOSE:
                break;
            case Logger.DEBUG:
                priStr = "D/";
                break;
            case Logger.INFO:
                priStr = "I/";
                break;
            case Logger.WARN:
                priStr = "W/";
                break;
            case Logger.ERROR:
                priStr = "E/";
                break;
            case Logger.ASSERT:
                priStr = "A/";
                break;
            case Logger.CRASH:
                priStr = "C/";
                break;
        }
        // The pid of this process, which lets filter keep these lines.
        int pid = android.os.Process.myPid();
        return date + " " + priStr + tag + "(" + pid + ")" + ": " + str;
    }

    /**
     * 过滤
     *
     * @param str
     * @return
     */
    private static boolean filter(String str) {
        // Returns true to drop. Lines not in header form, such as continuation lines, are kept,
        // and so are this process's lines. A line from another process is kept only when its
        // lowercased tag contains a TagKeywords entry, and a parse error drops it.
        Matcher m = sPattern.matcher(str);
        if (!m.matches()) {
            return false;
        }
        int logPid = 0;
        String tag = "";
        try {
            Pattern pidPattern = Pattern.compile("\\(\\s*(\\d+)\\)");
            m = pidPattern.matcher(str);
            String pidGroup = "";
            if (m.find()) {
                pidGroup = m.group();
                // The first "(digits)" group is the pid in the header; later ones are message text.
                logPid = Integer.valueOf(pidGroup.substring(pidGroup.indexOf("(") + 1,
                        pidGroup.length() - 1).trim());
            }
            if (logPid == android.os.Process.myPid()) return false;
            Pattern tagPattern = Pattern.compile("(\\w)/(.+?)\\s*\\(");
            m = tagPattern.matcher(str);
            String tagGroup = "";
            if (m.find()) {
                // The first "P/tag(" is the header's; the message may hold others.
                tagGroup = m.group();
                tag = tagGroup.substring(tagGroup.indexOf("/") + 1, tagGroup.indexOf("("));
            }
            // Matching is done on the lowercased tag: tag NetClient becomes netclient and is kept
            // by a keyword net.
            for (String keyword : TagKeywords.keyWords) {
                if (tag.toLowerCase().contains(keyword)) return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * 自动上传，判断LOG长度, 使用了当前buffer，故copy新buffer
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void autoUpload(String errorCode) {
        // write already holds lockObject when it calls this; monitors are reentrant, so taking the
        // lock again does not block.
        synchronized (lockObject) {
            // 确保线程安全
            LoggerReader loggerReader = new LoggerReader(new AutoInfo(errorCode, ""));
            // The copy is read so that write can reset the original right afterwards.
            BufferBase logsBuffer = bufferBase.copy();
            Pair<ByteArrayOutputStream, Boolean> logs = logsBuffer.unzip();
            // isCrash is false, so the upload is queued.
            loggerReader.readComplete(logs.first, logs.second, false);
        }
    }

    /**
     * The second element of the returned pair is passed on as readComplete's needANR.
     */
    Pair<ByteArrayOutputStream, Boolean> getCurrentLogs() {
        synchronized (lockObject) {
            BufferBase bufferBase;
            // Pull mode hands out the live buffer and then resets it, under the lock that write()
            // holds, so no line lands in between. Auto mode hands out a copy and leaves the buffer
            // intact.
            if (!LoggerService.getInstance().isAuto()) {
                bufferBase = this.bufferBase;
            } else {
                bufferBase = this.bufferBase.copy();
            }
            Pair<ByteArrayOutputStream, Boolean> logs = bufferBase.unzip();
            if (!LoggerService.getInstance().isAuto()) {
                bufferBase.reset();
            }
            return logs;
        }
    }
}
