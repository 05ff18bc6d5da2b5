package com.unity3d.backgrounddownload;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Plays the game's part under Robolectric, the Android host: starts DownloadService for a list of
 * files, listens to the messages that reach the game through UnityPlayer, clears blocking after each
 * failure to go on, sets end once every file has reported and prints the files in the folder. It is
 * left out of the normal test run; the README says how to start it. The tests drive the service
 * through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    static final String GAME = "DownloadService OnDownloadComplete ";
    static final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    static {
        // Everything printed still reaches the console; the game's messages are read back from heard.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                heard.write(b);
            }
        }, true));
    }

    @Test
    public void run() throws InterruptedException {
        File dest = new File(System.getProperty("dest"));
        String[] names = System.getProperty("files").split(",");
        ShadowStatFs.registerStats(dest, 1000000, 1000000, 1000000);
        DownloadService.blocking = false;
        start(System.getProperty("server"), 2, dest, names);
        messages(names.length);
        stop();
        for (File file : dest.listFiles()) {
            System.out.println(file.getName() + " " + file.length() + " bytes");
        }
    }

    static void start(String domain, int parallelNum, File dest, String... names) {
        ArrayList<DownloadInfo> dlList = new ArrayList<DownloadInfo>();
        for (String name : names) {
            dlList.add(new DownloadInfo(name, Collections.singletonMap("X-File", name)));
        }
        Intent intent = new Intent()
                .putExtra("parallelNum", parallelNum)
                .putExtra("domain", domain)
                .putExtra("destFolderPath", dest.getPath())
                .putParcelableArrayListExtra("dlList", dlList);
        DownloadService.end = false;
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** The messages the game has got so far: file name, status and error, tab-separated. */
    static List<String> heard() {
        List<String> messages = new ArrayList<String>(Arrays.asList(heard.toString().split(GAME)));
        messages.remove(0);
        messages.replaceAll(message -> message.substring(0, message.length() - 1));
        return messages;
    }

    /** Waits for count messages, clearing blocking after each failure as the game does to go on. */
    static List<String> messages(int count) throws InterruptedException {
        int[] failures = {0};
        await(() -> {
            List<String> messages = heard();
            int failed = (int) messages.stream().filter(message -> message.contains("\tf\t")).count();
            if (failed > failures[0]) {
                failures[0] = failed;
                DownloadService.blocking = false;
            }
            return messages.size() >= count;
        });
        return heard();
    }

    static void stop() throws InterruptedException {
        DownloadService.blocking = false;
        DownloadService.end = true;
        await(() -> DownloadService.download == null);
    }

    /** Runs the main looper, where the broadcasts reach CompletionReceiver, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }
}
