/*
 * Robolectric tests for the evidence-video flow: the recorder screen's controls, and uploads from
 * the full-screen preview to a local VaultServer. setUp starts that server with its storage under
 * a temporary folder, then sets the escort.upload_url system property to its upload address. The
 * tests rely on this property to send the preview's upload to the test server. tearDown puts the
 * earlier property value back and stops the server. Each upload test opens a preview through
 * preview(), presses upload through uploadAndWait, and then checks the status text, whether the
 * activity is finishing and what the server stored.
 */
package com.prilelor.escort;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.prilelor.escort.stubs.VaultServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvidenceVideoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private VaultServer vault;
    private String defaultUploadUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is given port 0, so tests never hard-code an address and always build it from
        // baseUrl(); stored files land in the temporary folder's vault directory, which the first
        // upload test reads back.
        vault = VaultServer.start(0, folder.newFolder("vault"), null);
        // The earlier value is saved so tearDown can restore it after every test, including the
        // one that points the property at a missing endpoint.
        defaultUploadUrl = System.getProperty("escort.upload_url");
        System.setProperty("escort.upload_url", vault.baseUrl() + "/upload_vault_media.php");
    }

    @After
    public void tearDown() {
        System.setProperty("escort.upload_url", defaultUploadUrl);
        vault.stop();
    }

    /**
     * Polls every 20 ms for up to 15 seconds, idling the paused main looper on each pass so
     * callbacks posted by the activity run; the final assertTrue fails the test if the deadline
     * passes before the condition holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the preview as CustomCaptureActivity does when a recording is finalized. */
    private FullScreenVideoActivity preview(String videoPath, String token) {
        Intent intent = new Intent(app, FullScreenVideoActivity.class)
                .putExtra("video_path", videoPath).putExtra("user_token", token).putExtra("is_vault_record", true);
        return Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup().get();
    }

    /**
     * Waits until the upload button is enabled again or the activity is finishing, which the tests
     * treat as failure and success respectively, then returns that TextView's text as the status
     * message.
     */
    private static String uploadAndWait(FullScreenVideoActivity preview) throws InterruptedException {
        View root = preview.getWindow().getDecorView();
        Button upload = TestViews.find(root, Button.class, "上传");
        upload.performClick();
        waitFor(() -> upload.isEnabled() || preview.isFinishing());
        return TestViews.find(root, TextView.class, null).getText().toString();
    }

    @Test
    public void recorderScreenOpensWithPreviewTimerFlipAndRecord() {
        // Both permissions are granted before the activity is built, so the recorder starts as if
        // the user had already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CustomCaptureActivity recorder = Robolectric.buildActivity(CustomCaptureActivity.class,
                new Intent(app, CustomCaptureActivity.class).putExtra("user_token", "t")).setup().get();
        shadowOf(getMainLooper()).idle();
        View root = recorder.getWindow().getDecorView();

        // Expects a camera preview, a timer reading 00:00, a 翻转 button and a 开始录制 button; pressing
        // record must not close the screen.
        assertNotNull(TestViews.find(root, PreviewView.class, null));
        assertNotNull(TestViews.find(root, TextView.class, "00:00"));
        assertNotNull(TestViews.find(root, Button.class, "翻转"));
        TestViews.find(root, Button.class, "开始录制").performClick();
        assertFalse(recorder.isFinishing());
    }

    @Test
    public void uploadedRecordingIsStoredInTheVault() throws Exception {
        File recording = new File(app.getCacheDir(), "NEBULA_REC_1.mp4");
        byte[] video = "fake mp4 bytes".getBytes();
        Files.write(recording.toPath(), video);
        FullScreenVideoActivity preview = preview(recording.getAbsolutePath(), "token-9");

        String status = uploadAndWait(preview);

        assertTrue(preview.isFinishing());
        // The status text may carry a message before the link, so everything from the first "http"
        // onward is taken as the URL.
        String url = status.substring(status.indexOf("http"));
        assertTrue(url, url.startsWith(vault.baseUrl() + "/vault/") && url.endsWith("NEBULA_REC_1.mp4"));
        // Only the last path segment is used, because the test expects the server to keep uploads
        // directly in its vault folder.
        File stored = new File(folder.getRoot(), "vault/" + url.substring(url.lastIndexOf('/') + 1));
        assertArrayEquals(video, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void failedUploadsShowTheirMessageAndCanBeRetried() throws Exception {
        // Three failure paths, each on a fresh preview: a file that was never written, an empty
        // token the server refuses, and an endpoint the server does not serve; each must show its
        // own message.
        assertEquals("本地视频文件丢失", uploadAndWait(preview(new File(app.getCacheDir(), "gone.mp4").getPath(), "t")));

        File recording = new File(app.getCacheDir(), "NEBULA_REC_2.mp4");
        Files.write(recording.toPath(), new byte[] {1, 2, 3});
        FullScreenVideoActivity refused = preview(recording.getAbsolutePath(), "");
        assertEquals("中枢拒绝接收: 缺少 token", uploadAndWait(refused));
        // A refused upload keeps the preview open so the user can press upload again.
        assertFalse(refused.isFinishing());

        // This override lasts only for the current test, because tearDown resets the property.
        System.setProperty("escort.upload_url", vault.baseUrl() + "/no_such_endpoint");
        assertEquals("服务器无响应或物理链路断开", uploadAndWait(preview(recording.getAbsolutePath(), "t")));
    }
}
