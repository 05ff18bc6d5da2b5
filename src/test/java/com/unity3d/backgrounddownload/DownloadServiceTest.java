/*
 * Robolectric tests drive DownloadService against a local HTTP server and check the messages the
 * game would hear, using the shared GameExample helpers. Each test starts from fresh state: setUp
 * builds the server, registers free storage for the temporary folder, clears the captured output
 * and lowers blocking. tearDown ends the service and the server. The tests cover successful
 * downloads, failure reporting, the blocking gate, the free-storage arithmetic, a start with no
 * extras, the parcel round trip and slot claiming.
 */
package com.unity3d.backgrounddownload;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.unity3d.backgrounddownload.GameExample.await;
import static com.unity3d.backgrounddownload.GameExample.heard;
import static com.unity3d.backgrounddownload.GameExample.messages;
import static com.unity3d.backgrounddownload.GameExample.start;
import static com.unity3d.backgrounddownload.GameExample.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String domain;

    @Before
    public void setUp() throws IOException {
        // Serves "bytes of NAME" for any name but missing.txt, only to a request whose X-File header names it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = ("bytes of " + name).getBytes(StandardCharsets.UTF_8);
            // For example, /a.txt with header X-File: a.txt gets 200, the same path without that
            // header gets 403, and /missing.txt always gets 404.
            int code = name.equals("missing.txt") ? 404 : name.equals(exchange.getRequestHeaders().getFirst("X-File")) ? 200 : 403;
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        domain = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowStatFs.registerStats(folder.getRoot(), 1000000, 1000000, 1000000);
        // heard is a static buffer shared across tests, so it is cleared to make message indexes
        // start at 0 here.
        GameExample.heard.reset();
        // blocking is static and a failure test leaves it set, which would hold back this test's
        // downloads.
        DownloadService.blocking = false;
    }

    @After
    public void tearDown() throws InterruptedException {
        stop();
        server.stop(0);
    }

    @Test
    public void downloadsEachFileWithItsHeadersAndReportsItToTheGame() throws Exception {
        start(domain, 2, folder.getRoot(), "a.txt", "b.txt");
        // Two downloads run in parallel and can finish in either order, so the messages are sorted
        // before they are compared.
        assertEquals(Arrays.asList("a.txt\ts\t", "b.txt\ts\t"), messages(2).stream().sorted().toList());
        for (String name : new String[] {"a.txt", "b.txt"}) {
            assertEquals("bytes of " + name, Files.readString(new File(folder.getRoot(), name).toPath()));
        }
    }

    @Test
    public void eachFailureIsReportedAsFAndSetsBlocking() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed on leaving the try block, so a connection to this port is
            // refused.
            closedPort = socket.getLocalPort();
        }
        // Exactly the margin is free, so no file of any length fits.
        ShadowStatFs.registerStats(folder.getRoot(), 25600, 25600, 25600);
        String[][] cases = {
                {domain, "missing.txt", "missing.txt\tf\tresponse:404"},
                {domain, "a.txt", "a.txt\tf\tSTORAGE_SPACE_LOW"},
                {"http://127.0.0.1:" + closedPort + "/", "a.txt", "a.txt\tf\tSocketException:\njava.net.ConnectException"}};
        for (int i = 0; i < cases.length; i++) {
            // heard is not cleared between cases, so case i waits until i + 1 messages have
            // arrived in total.
            int count = i + 1;
            start(cases[i][0], 1, folder.getRoot(), cases[i][1]);
            await(() -> heard().size() == count);
            // startsWith allows the error text to run on past the expected prefix.
            assertTrue(heard().get(i), heard().get(i).startsWith(cases[i][2]));
            assertTrue(DownloadService.blocking);
            // stop lowers blocking and ends the service before the next case starts a new one.
            stop();
        }
        assertFalse(new File(folder.getRoot(), "a.txt").exists());
    }

    @Test
    public void blockingHoldsDownloadsBackUntilClearedAndEndStopsTheService() throws Exception {
        DownloadService.blocking = true;
        start(domain, 1, folder.getRoot(), "a.txt");
        // This gives the service time to act, and idling the main looper delivers any pending
        // broadcast, so silence here shows the download was held.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, heard().size());
        assertFalse(new File(folder.getRoot(), "a.txt").exists());
        DownloadService.blocking = false;
        // messages keeps running the looper until the held download reports after blocking is
        // cleared.
        assertEquals(Arrays.asList("a.txt\ts\t"), messages(1));
        stop();
    }

    @Test
    public void freeStorageMustExceedTheMarginPlusTheNeededBytes() {
        String path = folder.getRoot().getPath();
        // 1,000,000 blocks of 4096 bytes: more bytes than an int holds.
        assertEquals(4096000000L, DownloadRunnable.getAvailableSize(path));
        // The check is strict: with free bytes F, a need of F - MARGIN - 1 fits but F - MARGIN
        // does not.
        assertTrue(DownloadRunnable.checkFreeStorage(path, 4096000000L - DownloadRunnable.MARGIN - 1));
        assertFalse(DownloadRunnable.checkFreeStorage(path, 4096000000L - DownloadRunnable.MARGIN));
        assertEquals(-1L, DownloadRunnable.getAvailableSize(null));
        // A null path gives size -1, so even a need of 0 bytes fails.
        assertFalse(DownloadRunnable.checkFreeStorage(null, 0));
    }

    @Test
    public void aStartIntentWithNoExtrasIsLoggedAndIgnored() throws Exception {
        // The Intent carries no extras; startCommand is called with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, new Intent()).create().startCommand(0, 1);
        await(() -> ShadowLog.getLogsForTag(DownloadService.TAG).stream().anyMatch(log -> log.msg.equals("bundle == null")));
        // download stays null, so no download was set up.
        assertEquals(null, DownloadService.download);
    }

    @Test
    public void theDownloadListSurvivesTheParcelThatCarriesTheStartIntent() {
        ArrayList<DownloadInfo> dlList = new ArrayList<DownloadInfo>();
        dlList.add(new DownloadInfo("a.txt", Collections.singletonMap("X-File", "a.txt")));
        Parcel parcel = Parcel.obtain();
        new Intent().putParcelableArrayListExtra("dlList", dlList).writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the Intent is read back.
        parcel.setDataPosition(0);
        DownloadInfo info = Intent.CREATOR.createFromParcel(parcel).<DownloadInfo>getParcelableArrayListExtra("dlList").get(0);
        assertEquals("a.txt", info.getFileName());
        // singletonMap equals the read-back HashMap because Map equality compares entries.
        assertEquals(Collections.singletonMap("X-File", "a.txt"), info.getHeaders());
    }

    @Test
    public void eachSlotClaimGetsItsOwnSlotUntilAllAreTaken() {
        // With two slots, getIndex claims the first free one and returns -1 once both are taken;
        // resetIndex(0) frees slot 0 for the next claim.
        DownloadService.flags = new boolean[2];
        assertEquals(0, DownloadService.getIndex());
        assertEquals(1, DownloadService.getIndex());
        assertEquals(-1, DownloadService.getIndex());
        DownloadService.resetIndex(0);
        assertEquals(0, DownloadService.getIndex());
        // Resetting the static array keeps this test's slots from leaking into other tests.
        DownloadService.flags = null;
    }
}
