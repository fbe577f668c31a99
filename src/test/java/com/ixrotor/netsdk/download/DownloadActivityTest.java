/*
 * Drives DownloadActivity under Robolectric with an intent that carries a URL list and a version
 * number, served over HTTP by a local UpdateServer from a temporary folder. Each test checks what
 * lands in the files folder or external storage, which activity is started next, or the toast and
 * dialog on failure. Tests fill the served folder through serve or serveZip before calling start,
 * because UpdateServer.url reads each file's current length. waitUntil then pumps the main looper
 * while the download runs, and tearDown closes the activity before it stops the server.
 */
package com.ixrotor.netsdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrotor.mht2gp.R;

import org.cocos2dx.cpp.initAtivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

/**
 * Resource and APK updates, resuming and a failed download, run through DownloadActivity against
 * the update-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /**
     * The folder the server reads from; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private UpdateServer server;
    private ActivityController<DownloadActivity> controller;
    private Context app;
    /**
     * The app's internal files folder, where the tests expect res/, lib/, version.txt and
     * downloadtemp/<version>/ to appear.
     */
    private File files;
    /**
     * One 5000-byte pattern used as library content, so the fresh, partial and complete cases all
     * compare against the same bytes.
     */
    private final byte[] lib = bytes(5000);

    @Before
    public void setUp() throws IOException {
        // The server starts listening on a free loopback port inside the constructor, so URLs are
        // valid from here on.
        server = new UpdateServer(served.getRoot());
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
    }

    @After
    public void tearDown() {
        // controller is null when a test never reached start; pause, stop and destroy take the
        // activity through its normal shutdown before the server goes away.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void resourceUpdateIsUnpackedCopiedAndVersioned() throws Exception {
        // The zip's scripts/main.lua and config.json are expected under res/, the library under
        // lib/ and version.txt in the files folder, with the bar at 100 and initAtivity started
        // afterwards.
        serveZip();
        serve("libcocos2dcpp.so", lib);
        serve("version.txt", "5".getBytes(StandardCharsets.UTF_8));

        DownloadActivity activity = start(5, server.url("assets.zip"), server.url("libcocos2dcpp.so"),
                server.url("version.txt"));
        // isFinishing turns true once the activity calls finish, which these tests treat as the
        // end of the update.
        waitUntil(activity::isFinishing);

        assertEquals("print('hi')", read(new File(files, "res/scripts/main.lua")));
        assertEquals("{}", read(new File(files, "res/config.json")));
        assertArrayEquals(lib, Files.readAllBytes(new File(files, "lib/libcocos2dcpp.so").toPath()));
        assertEquals("5", read(new File(files, "version.txt")));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.downloadbar)).getProgress());
        assertTrue(((TextView) activity.findViewById(R.id.result)).getText().toString().startsWith("100"));
        assertEquals(initAtivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zipAndVersionAloneStillWriteTheVersion() throws Exception {
        serveZip();
        serve("version.txt", "6".getBytes(StandardCharsets.UTF_8));

        // Without a library URL the update still has to complete, and version.txt must be moved
        // out of downloadtemp/6 rather than left there.
        DownloadActivity activity = start(6, server.url("assets.zip"), server.url("version.txt"));
        waitUntil(activity::isFinishing);

        assertEquals("print('hi')", read(new File(files, "res/scripts/main.lua")));
        assertEquals("6", read(new File(files, "version.txt")));
        assertFalse(new File(files, "downloadtemp/6/version.txt").exists());
        assertEquals(initAtivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void apkUpdateIsSavedAndHandedToTheInstaller() throws Exception {
        byte[] apk = bytes(3000);
        serve("game.apk", apk);

        DownloadActivity activity = start(7, server.url("game.apk"));
        waitUntil(activity::isFinishing);

        File saved = new File(Environment.getExternalStorageDirectory(), "ixrotor/7/game.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("file://" + saved.getPath()), install.getData());
    }

    @Test
    public void resumingWhileConnectingOpensTheInstallerOnce() throws Exception {
        byte[] apk = bytes(3000);
        // A raw ServerSocket lets the test hold requests unanswered: the first one and the one
        // made after pause and resume are both accepted before either gets a reply.
        try (ServerSocket slow = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // accept gives up after ten seconds, so a request that never arrives fails the test
            // instead of hanging it.
            slow.setSoTimeout(10_000);
            // The URL is built by hand in UpdateServer's query form, and size=3000 matches the
            // length of the body sent below.
            DownloadActivity activity = start(9,
                    "http://127.0.0.1:" + slow.getLocalPort() + "/download?name=game.apk&size=3000");
            Socket first = slow.accept();
            // Pausing and resuming while the first connection is still pending is expected to make
            // a second request.
            controller.pause().resume();
            Socket second = slow.accept();
            answer(first, apk);
            answer(second, apk);
            waitUntil(activity::isFinishing);
            // The half-second sleep and extra idle give a late second completion time to start
            // another activity, so a second installer launch would show in the null check below.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();

            File saved = new File(Environment.getExternalStorageDirectory(), "ixrotor/9/game.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void partialDownloadIsContinuedWhole() throws Exception {
        serve("libcocos2dcpp.so", lib);
        // 3000 of the 5000 bytes already sit in downloadtemp/4 as an interrupted download; the
        // server answers a Range request with the rest.
        File partial = new File(files, "downloadtemp/4/libcocos2dcpp.so");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(lib, 3000));

        start(4, server.url("libcocos2dcpp.so"));
        // The partial file vanishing from downloadtemp marks that the finished library was moved
        // to lib.
        waitUntil(() -> !partial.exists());

        assertArrayEquals(lib, Files.readAllBytes(new File(files, "lib/libcocos2dcpp.so").toPath()));
    }

    @Test
    public void completeDownloadIsAppliedWithoutFetching() throws Exception {
        // The server holds no such file: a request for it would fail the download.
        File complete = new File(files, "downloadtemp/4/libcocos2dcpp.so");
        complete.getParentFile().mkdirs();
        Files.write(complete.toPath(), lib);

        // The size is passed by hand because url(name) would read a length of 0 from the unserved
        // file; it matches the temp file's 5000 bytes.
        start(4, server.url("libcocos2dcpp.so", lib.length));
        waitUntil(() -> !complete.exists());

        assertArrayEquals(lib, Files.readAllBytes(new File(files, "lib/libcocos2dcpp.so").toPath()));
        // No toast means no error was reported, so no request for the unserved file failed.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void brokenZipIsReportedAndNoVersionIsWritten() throws Exception {
        // 400 pattern bytes are not a valid zip, so unpacking fails, and version.txt must not be
        // written after that failed step.
        serve("assets.zip", bytes(400));
        serve("version.txt", "6".getBytes(StandardCharsets.UTF_8));

        start(6, server.url("assets.zip"), server.url("version.txt"));
        // A shown alert dialog is the failure signal these tests wait for.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(app.getString(R.string.jn_error), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "version.txt").exists());
    }

    @Test
    public void failedLibraryCopyIsReportedAndKeepsTheDownload() throws Exception {
        new File(files, "lib").createNewFile(); // a file where the lib folder should be
        serve("libcocos2dcpp.so", lib);
        serve("version.txt", "5".getBytes(StandardCharsets.UTF_8));

        start(5, server.url("libcocos2dcpp.so"), server.url("version.txt"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(app.getString(R.string.jn_error), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "version.txt").exists());
        // After the failed copy the downloaded library is expected to remain in downloadtemp/5.
        assertArrayEquals(lib, Files.readAllBytes(new File(files, "downloadtemp/5/libcocos2dcpp.so").toPath()));
    }

    @Test
    public void unreachableServerReportsTheFailure() throws Exception {
        // The URL is taken before stopping the server so it points at a port no longer listening;
        // size 100 is given because assets.zip is not served.
        String url = server.url("assets.zip", 100);
        server.stop();

        start(8, url);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(app.getString(R.string.jn_error), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message is expected to begin with the fixed failure text.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("下载失败"));
    }

    /**
     * urls travels as a String array extra and curversion as an int; setup takes the activity
     * through create, start, resume and visible before it is returned.
     */
    private DownloadActivity start(int curversion, String... urls) {
        Intent intent = new Intent(app, DownloadActivity.class)
                .putExtra("urls", urls)
                .putExtra("curversion", curversion);
        controller = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms pause lets the background download progress between looper runs.
            Thread.sleep(20);
        }
        // One last idle after the loop, then the assertion fails the test if the ten seconds ran
        // out first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Answers one request with 200 and the body, once the test lets it. */
    private static void answer(Socket socket, byte[] body) throws IOException {
        try (Socket s = socket) {
            BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // Reads header lines up to the blank line that ends them; no request body is read.
            while (!request.readLine().isEmpty()) {
                // the request's headers
            }
            OutputStream out = s.getOutputStream();
            // Content-Length tells the client where the body ends; closing the socket afterwards
            // ends the exchange.
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        }
    }

    private void serve(String name, byte[] data) throws IOException {
        Files.write(new File(served.getRoot(), name).toPath(), data);
    }

    private void serveZip() throws IOException {
        // Entries sit at the zip's root; the resource tests expect them under res/ in the files
        // folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served.getRoot(), "assets.zip")))) {
            zip.putNextEntry(new ZipEntry("scripts/main.lua"));
            zip.write("print('hi')".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("config.json"));
            zip.write("{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i*31+7 cut to 8 bits, e.g. 0 gives 7, 1 gives 38, 9 gives 286 - 256 = 30;
            // the varied pattern lets assertArrayEquals catch a resume at the wrong offset.
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
