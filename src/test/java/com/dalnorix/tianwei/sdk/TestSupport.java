/*
 * Shared fixtures for the SDK tests. Reports gives each test a temporary folder and its own report
 * server, points Logger at both, and ends Logger afterwards; connect and logcat set what the
 * device shows. The other helpers read results: await polls a condition, cached and openInCache
 * look into logCatCache, fields loads what the server stored beside a zip, and readReport opens a
 * report with the unzip command.
 */
package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import reportserver.ReportServer;

/**
 * What the tests share: the device's network and logcat, waiting for the SDK's threads, and
 * reading what reached the report server.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * A temporary folder as Logger.zipFileSaveDirectoryPath and a report server, storing in its
     * folder "received", behind Logger.reportUrl. Ends the SDK's services after the test.
     */
    static class Reports extends TemporaryFolder {
        ReportServer server;

        @Override
        protected void before() throws Throwable {
            super.before();
            // Port 0 lets the system choose a free port; url() then gives the one chosen.
            server = new ReportServer(0, newFolder("received"), ReportServer.DEFAULT_SECRET);
            Logger.reportUrl = server.url();
            Logger.zipFileSaveDirectoryPath = getRoot().getPath();
        }

        @Override
        protected void after() {
            Logger.end();
            server.stop();
            super.after();
        }

        /** The zips that reached the server. */
        File[] zips() {
            File[] zips = new File(getRoot(), "received").listFiles((dir, name) -> name.endsWith(".zip"));
            // listFiles gives null when the folder is missing or unreadable; returning an empty
            // array spares callers a null check.
            return zips == null ? new File[0] : zips;
        }
    }

    /** The device reports a connected Wi-Fi network. */
    static void connect() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails after 30 s and checks every 50 ms; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** A line in logcat's "-v time" layout. */
    static String logcatLine(int pid, String tag, String text) {
        // For example, pid 1234, tag "Home" and text "hi" give "12-14 10:00:00.000 I/Home(1234):
        // hi".
        return "12-14 10:00:00.000 I/" + tag + "(" + pid + "): " + text;
    }

    /** The lines that the logcat stand-in prints (the file LOGCAT_FILE, set by the build). */
    static void logcat(String... lines) throws IOException {
        // Replaces the file's content on each call, so calling with no lines leaves logcat empty;
        // an unset LOGCAT_FILE makes Paths.get throw.
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    static File[] cached() {
        File[] items = new File(Logger.zipFileSaveDirectoryPath, "logCatCache").listFiles();
        return items == null ? new File[0] : items;
    }

    /** The descriptors this process holds open on files under logCatCache (Linux's /proc/self/fd). */
    static long openInCache() throws IOException {
        // Made canonical so it matches the resolved link targets even when the folder path holds a
        // symbolic link.
        String cache = new File(Logger.zipFileSaveDirectoryPath, "logCatCache").getCanonicalPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(descriptor -> {
                try {
                    // Each entry links to what its descriptor refers to; a descriptor closed
                    // during the listing fails here and is skipped.
                    return Files.readSymbolicLink(descriptor).toString().startsWith(cache);
                } catch (IOException closed) {
                    return false;
                }
            }).count();
        }
    }

    static Properties fields(File zip) throws IOException {
        Properties fields = new Properties();
        // The server writes each zip's fields beside it as "name.zip.fields" in properties format.
        try (InputStream in = new FileInputStream(zip.getPath() + ".fields")) {
            fields.load(in);
        }
        return fields;
    }

    /**
     * Opens a report with `unzip`: its one entry is "time.txt", its password
     * MD5(time + secret prefix), and its file name MD5(password).zip.
     */
    static String readReport(File zip) throws Exception {
        String entry = run("unzip", "-Z1", zip.getPath()).trim();
        // The entry name without ".txt" is the time. Hashed with the prefix it gives the password,
        // and the zip's own name must be that password's hash.
        String password = md5(entry.replace(".txt", "") + Logger.reportTerminalLogSecretPrefix);
        assertEquals(md5(password) + ".zip", zip.getName());
        return run("unzip", "-P", password, "-p", zip.getPath(), entry);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as a positive number, and %032x keeps leading zeros, so the
        // result is always 32 hex digits, like Tools.MD5.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read fully before waitFor, so a large report cannot stall the process on a
        // full pipe; stderr is merged, so a failing unzip shows its message in the assertion.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
