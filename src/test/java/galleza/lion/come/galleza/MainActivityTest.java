/*
 * Tests MainActivity under Robolectric against real local servers. Class setup launches two
 * ParserServer child processes that report versions 1.0 and 2.0, reserves a port that nothing
 * listens on, and starts an HttpServer that serves share pages and media from a path map. Each
 * test calls start with one of these ports as the JVM-wide HTTP proxy, then drives buttons through
 * the helpers. Because the app's background threads post their results, every check first idles
 * the main looper through await, then reads toasts, dialogs, started intents or MediaPlayer shadow
 * states. The proxy properties are shared by all tests and are cleared in stopServers.
 */
package galleza.lion.come.galleza;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Each job of MainActivity, with the stand-in parser.example (stubs/ParserServer.java) reached
 * through the JVM's proxy settings, and share pages and files served here on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected data URI of the ACTION_VIEW intent that both the update dialog and the about dialog
     * start.
     */
    static final String GROUP = "https://chat-group.example/join";
    /**
     * Body of song.mp3, and the bytes cut.mp3 writes before failing; the download test compares
     * the saved file against it.
     */
    static final byte[] SONG = "ID3 not really a song".getBytes(StandardCharsets.UTF_8);
    static Process current, newer;
    /**
     * closedPort comes from binding port 0 and closing the socket at once, so the port is left
     * unbound when tests use it.
     */
    static int currentPort, newerPort, closedPort;
    static HttpServer files;
    static String base;

    /**
     * Set by start and swapped for the new instance after recreate.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        // Each port is read before the next process starts, because port blocks until the child
        // prints its first line.
        current = parserServer("1.0");
        currentPort = port(current);
        newer = parserServer("2.0");
        newerPort = port(newer);
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Maps a request path to a response body; a path with no entry gets a 404.
        Map<String, byte[]> pages = new HashMap<>();
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + files.getAddress().getPort();
        // The home link comes before the audio source, so the analysis test proves the media link
        // is picked rather than the first href.
        pages.put("/share/song", ("<html><a href=\"" + base + "/\">首页</a><audio src=\"" + base
                + "/media/song.mp3\"></audio></html>").getBytes(StandardCharsets.UTF_8));
        pages.put("/share/none", "<html>这首歌已下架</html>".getBytes(StandardCharsets.UTF_8));
        pages.put("/media/song.mp3", SONG);
        pages.put("/tool/2814.html", "<html>维护中</html>".getBytes(StandardCharsets.UTF_8));
        // Only the path is looked up, so when this server is the proxy, requests for any host are
        // answered from the same map.
        files.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which the 404 case needs because body is null there.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        // Declares length 0, which means chunked, writes the song, then throws, so the response
        // ends without its final chunk and the download must fail; this more specific context wins
        // over "/" for this path.
        files.createContext("/media/cut.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(SONG);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        files.start();
    }

    @AfterClass
    public static void stopServers() {
        current.destroy();
        newer.destroy();
        files.stop(0);
        // Clearing the properties keeps later test classes in the same JVM from routing HTTP
        // through ports that are now closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static Process parserServer(String version) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the source file with this JDK's java launcher; the relative path assumes the
        // working directory is the module root, and stderr is merged so port sees any error text.
        return new ProcessBuilder(java, "stubs/ParserServer.java", "0", version).redirectErrorStream(true).start();
    }

    static int port(Process server) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The first output line must be the port; if the child fails first, this throws and class
        // setup aborts.
        return Integer.parseInt(out.readLine().trim());
    }

    /** Idles the main looper until done holds, while background threads post to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Deadline of 30 seconds; the sleep gives background threads time to post before the next
        // idle.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Starts the app as the launcher does, with parser.example at proxyPort, and waits for its version check. */
    void start(int proxyPort) throws InterruptedException {
        // Set before the activity is built, because the version check starts during setup.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Returns once analysis is enabled (the version matched) or a dialog appeared (newer
        // version or failure).
        await(() -> button(R.id.btn_analysis).isEnabled() || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    Button button(int id) {
        return activity.findViewById(id);
    }

    EditText box() {
        return activity.findViewById(R.id.et_url);
    }

    /** Clicks with text in the box and returns the toast that follows. */
    String click(int id, String text) throws InterruptedException {
        box().setText(text);
        // Counting toasts before the click lets await catch a new toast even when its text repeats
        // the previous one.
        int shown = ShadowToast.shownToastCount();
        button(id).performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs what the click listener posted, such as startActivity or finish, before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks 播放 for url, which the host's player knows as media, and lets it prepare. */
    Button play(String url, ShadowMediaPlayer.MediaInfo media) {
        // Registers duration and behaviour for this URL so the shadow player can prepare it;
        // without it, preparation fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), media);
        box().setText(url);
        Button player = button(R.id.btn_player);
        player.performClick();
        // The text is checked before idling because preparation completes only when the looper
        // runs.
        assertEquals("加载中", player.getText().toString());
        shadowOf(getMainLooper()).idle();
        return player;
    }

    Intent started() {
        // Consumes the next started intent, or gives null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheScreenAndTheVersionCheckEnablesAnalysis() throws Exception {
        start(currentPort);
        int[] buttons = {R.id.btn_paste, R.id.btn_extracturl, R.id.btn_analysis, R.id.btn_download,
                R.id.btn_player, R.id.btn_browser, R.id.btn_share, R.id.btn_about};
        for (int id : buttons) {
            assertTrue(activity.findViewById(id) instanceof Button);
        }
        assertTrue(activity.findViewById(R.id.et_url) instanceof EditText);
        assertTrue(button(R.id.btn_analysis).isEnabled());
        // No dialog appears when the server reports version 1.0.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newerServerVersionOffersTheGroupAndCloses() throws Exception {
        start(newerPort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到新版本:2.0", shadowOf(dialog).getTitle().toString());
        // Analysis stays disabled while the update dialog is shown.
        assertFalse(button(R.id.btn_analysis).isEnabled());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(GROUP, intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionCheckFailsWithoutServerOrVersion() throws Exception {
        // First case: the connection is refused. Second case: the files server answers but has no
        // version for the request.
        for (int port : new int[] {closedPort, files.getAddress().getPort()}) {
            // Without the reset, await in start would return at once on the dialog left by the
            // previous pass.
            ShadowAlertDialog.reset();
            start(port);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("联网失败", shadowOf(dialog).getTitle().toString());
            assertFalse(button(R.id.btn_analysis).isEnabled());
            press(dialog, AlertDialog.BUTTON_NEGATIVE);
            assertNull(started());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void analysisPutsTheParsedLinkIntoTheBox() throws Exception {
        start(currentPort);
        // Spaces around the URL are expected to be trimmed before the page is fetched.
        assertEquals("解析成功", click(R.id.btn_analysis, " " + base + "/share/song "));
        assertEquals(base + "/media/song.mp3", box().getText().toString());
    }

    @Test
    public void analysisReportsUnsupportedPagesAndServerErrors() throws Exception {
        start(currentPort);
        assertEquals("不支持的地址", click(R.id.btn_analysis, base + "/share/none"));
        // Moving the proxy to the files server mid-test makes the parser request get a page
        // without the expected reply, which yields the network error toast.
        System.setProperty("http.proxyPort", String.valueOf(files.getAddress().getPort()));
        assertEquals("网络连接失败！", click(R.id.btn_analysis, base + "/share/song"));
    }

    @Test
    public void extractTakesTheFirstAddressOutOfTheText() throws Exception {
        start(currentPort);
        // The first URL ends at the space, keeping its underscore, hyphen and query; the second
        // URL is ignored.
        assertEquals("地址榨取成功", click(R.id.btn_extracturl,
                "分享歌曲《晴天》https://kg.example.com/s/ab_C-1?id=2&x=3 打开听 http://other.example.com/"));
        assertEquals("https://kg.example.com/s/ab_C-1?id=2&x=3", box().getText().toString());
        // A host with no scheme is not matched, and the box is left unchanged on failure.
        assertEquals("地址榨取失败！", click(R.id.btn_extracturl, "没有地址 www.example.com"));
        assertEquals("没有地址 www.example.com", box().getText().toString());
        // Whitespace-only text counts as empty.
        assertEquals("请在编辑框粘贴上要榨取的地址", click(R.id.btn_extracturl, "  "));
    }

    @Test
    public void downloadSavesTheFileUnderTheAppFolder() throws Exception {
        start(currentPort);
        box().setText(base + "/media/song.mp3");
        button(R.id.btn_download).performClick();
        // The button is disabled while the download runs, which gives await its finish signal.
        assertFalse(button(R.id.btn_download).isEnabled());
        await(() -> button(R.id.btn_download).isEnabled());
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        // The file name comes from the URL's last segment, placed in the app folder on external
        // storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "天星解析器/song.mp3");
        assertArrayEquals(SONG, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadFailsOnMissingFilesAndEmptyBox() throws Exception {
        start(currentPort);
        assertEquals("下载失败！", click(R.id.btn_download, base + "/media/cut.mp3"));
        // A directory at the target path makes writing the file fail even though the download
        // itself succeeds.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "天星解析器/song.mp3").mkdirs());
        assertEquals("下载失败！", click(R.id.btn_download, base + "/media/song.mp3"));
        assertEquals("下载失败！", click(R.id.btn_download, base + "/media/missing.mp3"));
        // After each failure the button is enabled again.
        assertTrue(button(R.id.btn_download).isEnabled());
        assertEquals("下载失败！", click(R.id.btn_download, "http://127.0.0.1:" + closedPort + "/a.mp3"));
        assertEquals("没有地址能下载", click(R.id.btn_download, ""));
        // No download in this test reported success.
        assertFalse(ShadowToast.showedToast("下载完成"));
    }

    @Test
    public void playStreamsTheBoxUrlAndStopsOnASecondClick() throws Exception {
        start(currentPort);
        // MediaInfo(1000, 0) means 1000 ms of playback and no preparation delay.
        Button player = play(base + "/media/song.mp3", new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals("停止", player.getText().toString());
        assertEquals("开始播放", ShadowToast.getTextOfLatestToast());
        player.performClick();
        assertEquals("播放", player.getText().toString());
        // A second click stops the player without releasing it.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.player).getState());
        player.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("停止", player.getText().toString());
        // Advancing the clock by the full duration completes playback, which resets the button and
        // shows the completion toast.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("播放", player.getText().toString());
        assertEquals("播放完毕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playReportsPlayerErrorsAndEmptyBox() throws Exception {
        start(currentPort);
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error fires 100 ms into playback, so idling for 500 ms reaches it.
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play(base + "/media/broken.mp3", broken);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowToast.showedToast("播放错误"));
        assertEquals("播放", button(R.id.btn_player).getText().toString());
        assertEquals("没有可以播放的地址", click(R.id.btn_player, ""));
    }

    @Test
    public void pastePutsTheFirstClipIntoTheBox() throws Exception {
        start(currentPort);
        // Checked first, while the clipboard is still empty.
        assertEquals("没有可粘贴的数据", click(R.id.btn_paste, ""));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("share", "听歌 http://music.example.com/s/1");
        clip.addItem(new ClipData.Item("second"));
        clipboard.setPrimaryClip(clip);
        // Only the first clip item replaces the old box text; the second item is ignored.
        assertEquals("以粘贴", click(R.id.btn_paste, "old"));
        assertEquals("听歌 http://music.example.com/s/1", box().getText().toString());
    }

    @Test
    public void shareOffersTheBoxTextAsPlainText() throws Exception {
        start(currentPort);
        assertEquals("没有地址能分享", click(R.id.btn_share, " "));
        // The shared text is expected trimmed, as the final assertion shows.
        box().setText(" http://music.example.com/s/1 ");
        button(R.id.btn_share).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("http://music.example.com/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutDialogOpensTheGroup() throws Exception {
        start(currentPort);
        button(R.id.btn_about).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("关于我", shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(GROUP, started().getDataString());
        // Unlike the update dialog, this one leaves the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void browserOpensTheBoxUrl() throws Exception {
        start(currentPort);
        assertEquals("没有可访问的地址", click(R.id.btn_browser, ""));
        box().setText(base + "/media/song.mp3");
        button(R.id.btn_browser).performClick();
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(base + "/media/song.mp3", intent.getDataString());
    }

    @Test
    public void finishOrRecreationReleasesThePlayer() throws Exception {
        start(currentPort);
        play(base + "/media/song.mp3", new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = activity.player;
        // Recreation destroys the old instance, which must release its player, leaving it in END.
        controller.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        activity = controller.get();
        play(base + "/media/song.mp3", new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = activity.player;
        // finish alone, before any lifecycle callback runs, releases the player and clears the
        // field.
        activity.finish();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(activity.player);
        assertTrue(activity.isFinishing());
        // Runs the remaining lifecycle so the finished activity is fully destroyed.
        controller.pause().stop().destroy();
    }
}
