/*
 * Runs the logcat collection threads and the queue of pending readers as a process-wide singleton.
 * In auto mode start launches a thread that keeps streaming logcat into LoggerWriter. It also
 * launches a pull thread that takes queued LoggerReaders in FIFO order and sleeps on waitObject
 * when the queue is empty. In pull mode doLog first dumps logcat into LoggerWriter, then hands the
 * current buffer to the reader. Each logcat run begins by killing the logcat processes that ps
 * lists, and end stops both loops through isRunning and interrupts.
 */
package com.dalnorix.tianwei.sdk;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoggerService {


    private static LoggerService instance;
    // 主动拉去日志的队列，QUEUE
    private final LinkedList<LoggerReader> readerList = new LinkedList<>();
    /**
     * Floor for maxLineNum: startGetSystemLogs raises any smaller positive limit to 1000.
     */
    private static final int DEFAULT_MIN_LOG_LINE_NUM = 1000;
    private static final String THREAD_GROUP_NAME = "logger_service";
    /**
     * Without -d logcat keeps streaming until it is destroyed; with -d it dumps the current log
     * and exits.
     */
    private static final String LOGCAT_CMD_AUTO = "logcat -v time";
    static final String LOGCAT_CMD_PULL = "logcat -d -v time";

    private Thread autoLogThread;
    private Thread pullThread;
    private final Object waitObject = new Object();

    // 是否AUTO log
    private boolean isAuto = false;

    private LoggerService() {
    }

    /**
     * @param isAuto 是否自动log
     */
    void start(boolean isAuto) {
        // isRunning is checked under this lock, so a second start cannot launch duplicate threads.
        synchronized (this) {
            if (isRunning) {
                return;
            }
            isRunning = true;
            this.isAuto = isAuto;
            Log.d(LoggerService.THREAD_GROUP_NAME, ">>>>>>>>>>>>>>>>>>>>start logger service");
            if (this.isAuto) {
                // AUTO log 创建
                autoLogThread = new Thread() {
                            @Override
                            public void run() {
                                // Each call returns when that logcat process ends, and the loop
                                // starts a new one while running.
                                while (isRunning) {
                                    startGetSystemLogs(LOGCAT_CMD_AUTO, Long.MAX_VALUE);
                                }
                            }
                        };
                autoLogThread.start();
            }
            // 主动拉去日志
            pullThread = new Thread() {
                        @Override
                        public void run() {
                            while (isRunning) {
                                LoggerReader loggerReader = getLoggerReader();
                                if (loggerReader == null) {
                                    // An empty queue parks the thread until addLoggerReader
                                    // notifies it or end() interrupts it.
                                    waitThread();
                                } else {
                                    LoggerService.this.doLog(loggerReader);
                                }
                            }
                        }
                    };
            pullThread.start();
        }
    }

    void end() {
        // The flag is set before the interrupts, so a thread woken from wait sees false at its
        // next check and exits.
        isRunning = false;
        if (autoLogThread != null) {
            autoLogThread.interrupt();
        }
        if (pullThread != null) {
            pullThread.interrupt();
        }
    }

    /**
     * volatile, so the worker threads see end()'s write; false until start.
     */
    private volatile Boolean isRunning = false;

    private LoggerReader getLoggerReader() {
        synchronized (readerList) {
            // pop removes the head and add appends, so readers run in the order they were queued.
            if (readerList.size() > 0) {
                return readerList.pop();
            } else {
                return null;
            }
        }
    }


    static synchronized LoggerService getInstance() {
        if (instance == null) {
            instance = new LoggerService();
        }
        return instance;
    }


    /**
     * 结束已有的logcat进程，执行命令并将输出写入日志缓冲区
     *
     * @param cmd        执行的logcat命令
     * @param maxLineNum 最多读取的行数，Long.MAX_VALUE 表示不限制
     */
    void startGetSystemLogs(final String cmd, long maxLineNum) {
        if (TextUtils.isEmpty(cmd) || maxLineNum == 0) {
            return;
        }
        // Example: 200 becomes 1000, while Long.MAX_VALUE stays and means no limit.
        maxLineNum = maxLineNum < DEFAULT_MIN_LOG_LINE_NUM ? DEFAULT_MIN_LOG_LINE_NUM : maxLineNum;
        Log.d(Logger.TAG, "cmd:" + cmd + ";maxLineNum:" + maxLineNum);
        try {
            // Matches ps rows whose field after the pid is 1 and whose last field is logcat; group
            // 2 is the pid. This runs before the new logcat starts, so that process is not among
            // the matches.
            final String logcatRegex = "^(.+?)\\s+(\\d+)\\s+1\\s+.+[A-Z]\\s+logcat$";
            Pattern logcatPattern = Pattern.compile(logcatRegex);
            Process process = Runtime.getRuntime().exec("ps");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Matcher m = logcatPattern.matcher(line);
                if (m.matches()) {
                    String pidStr = m.group(2);
                    int pid = 0;
                    try {
                        pid = Integer.valueOf(pidStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Android's killProcess only affects processes the caller may signal, such
                        // as those sharing its uid; other matches keep running.
                        android.os.Process.killProcess(pid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Process logcatProcess = null;
        boolean isBegin = false;
        try {
            logcatProcess = Runtime.getRuntime().exec(cmd);
            Log.d(Logger.TAG, "exec cmd:" + cmd);
            if (logcatProcess != null) {
                InputStream processIs = logcatProcess.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(processIs));
                String brString;
                long lineNum = 0L;
                while ((brString = br.readLine()) != null) {
                    if (!isBegin) {
                        Log.d(Logger.TAG, ">>>>>>start read log");
                        isBegin = true;
                    }
                    // lineNum counts only lines that LoggerWriter accepted. With maxLineNum 1000
                    // the loop breaks once 1001 lines are accepted; with Long.MAX_VALUE lineNum is
                    // never incremented and the whole output is read.
                    if (lineNum > maxLineNum && maxLineNum != Long.MAX_VALUE) {
                        Log.d(Logger.TAG, ">>>>>>stop read log");
                        break;
                    }
                    boolean writeStatus = LoggerWriter.getInstance().write(brString);
                    if (writeStatus) {
                        if (maxLineNum != Long.MAX_VALUE) {
                            ++lineNum;
                        }
                    }
                }
                processIs.close();
                Log.d(Logger.TAG, ">>>>>>log over 1");
            }
        } catch (Exception e) {
            Log.d(Logger.TAG, "cmd:" + cmd + " error--->" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Destroyed in finally so a streaming logcat does not outlive a failed read.
            if (logcatProcess != null) {
                logcatProcess.destroy();
            }
        }
        Log.d(Logger.TAG, ">>>>>>log over 2");
    }

    /**
     * Waits with no timeout; only notifyThread or an interrupt wakes it.
     */
    private void waitThread() {
        synchronized (waitObject) {
            try {
                // An interrupt from end() is caught here, and the loop then rechecks isRunning.
                // Checked under waitObject, so a reader added after getLoggerReader found none is
                // not missed.
                if (readerList.isEmpty()) {
                    waitObject.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyThread() {
        synchronized (waitObject) {
            try {
                waitObject.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 主动调用Reader接口
     *
     * @param reader
     */
    void addLoggerReader(LoggerReader reader) {
        // The whole method holds readerList, so a crash reader's doLog runs on the caller's thread
        // while the pull thread is blocked from taking readers.
        synchronized (readerList) {
            if (reader == null) {
                return;
            }

            // crash 日志直接处理
            if (reader.isCrash()) {
                doLog(reader);
                return;
            }

            // 否则进队列缓存
            readerList.add(reader);

            this.notifyThread();
        }
    }

    /**
     * 拉取当前日志并交给reader生成上传数据
     *
     * @param loggerReader
     */
    void doLog(LoggerReader loggerReader) {
        if (loggerReader == null) {
            return;
        }
        // In auto mode the auto thread is already feeding the buffer.
        if (!this.isAuto) {
            startGetSystemLogs(LOGCAT_CMD_PULL, Long.MAX_VALUE);
        }
        Pair<ByteArrayOutputStream, Boolean> logs = LoggerWriter.getInstance().getCurrentLogs();
        // isCrash is false, so readComplete queues the result on UploadService.
        loggerReader.readComplete(logs.first, logs.second, false);
    }

    /**
     * Set only in start and false before it; LoggerWriter reads it to choose between uploading and
     * resetting the buffer.
     */
    boolean isAuto() {
        return isAuto;
    }

}
