/*
 * Runs MappingDownloader.downloadMapping against a local ContentServer that serves
 * stubs/server/data, checking the int pair it returns and what gets unpacked under the app's files
 * dir. A fresh server is started before each test and stopped after it. item() builds a
 * StickerInfo whose URL points at mapping/sticker_<name>.zip on that server. The cases cover a
 * given MD5, no active network, and a truncated zip.
 */
package com.alterel.xcamera.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.alterel.xcamera.dao.StickerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MappingDownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws IOException {
        // Port 0 is passed to the server, and every sticker URL is built through server.url, so
        // requests reach whatever address this server reports.
        server = new ContentServer(new File("stubs/server/data"), 0).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An item of the served config (mapping/xcamera_mapping_config.json). */
    private StickerInfo item(String name, String md5) {
        StickerInfo item = new StickerInfo();
        item.setName(name);
        item.setMd5(md5);
        item.setUrl(server.url("mapping/sticker_" + name + ".zip"));
        return item;
    }

    @Test
    public void aWrongMd5FailsWithErrorFourAndUnzipsNothing() {
        // Besides the expected pair {2, 4}, no mapping/bad folder may appear, so a failed MD5
        // check must stop the download before anything is unzipped.
        int[] result = new MappingDownloader().downloadMapping(item("bad", "0123456789abcdef0123456789abcdef"));
        assertArrayEquals(new int[] {2, 4}, result);
        assertFalse(new File(app.getFilesDir(), "mapping/bad").exists());
    }

    @Test
    public void offlineTheDownloadFailsWithErrorTwo() {
        // A null active network makes the shadow ConnectivityManager report being offline for the
        // rest of this test, even though the server is running.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int[] result = new MappingDownloader().downloadMapping(item("cat", "f87de14959bfdc1b9ec57af7ff5887d5"));
        assertArrayEquals(new int[] {2, 2}, result);
    }

    @Test
    public void aBrokenZipFailsWithErrorFiveAndKeepsTheStickersUnpackedBefore() throws IOException {
        // The cat sticker is first downloaded and unpacked ({3, 0}), so the last assertion can
        // check that a later failed download leaves it in place.
        assertArrayEquals(new int[] {3, 0}, new MappingDownloader().downloadMapping(item("cat", "f87de14959bfdc1b9ec57af7ff5887d5")));
        // A download cut off halfway: its bytes are no zip (its MD5 is not given, so not checked).
        byte[] zip = Files.readAllBytes(new File("stubs/server/data/mapping/sticker_cat.zip").toPath());
        // Writes the first half of the cat zip into a temp mapping folder, so a second server
        // rooted at that folder serves it at the same relative path shape.
        Files.write(folder.newFolder("mapping").toPath().resolve("sticker_dog.zip"), Arrays.copyOf(zip, zip.length / 2));
        ContentServer cut = new ContentServer(folder.getRoot(), 0).start();
        StickerInfo dog = item("dog", "");
        dog.setUrl(cut.url("mapping/sticker_dog.zip"));
        // The finally block stops the second server even when the assertion fails.
        try {
            assertArrayEquals(new int[] {2, 5}, new MappingDownloader().downloadMapping(dog));
        } finally {
            cut.stop();
        }
        // cat's config.json must survive the dog download failing at the unzip step.
        assertTrue(new File(app.getFilesDir(), "mapping/cat/config.json").exists());
    }
}
