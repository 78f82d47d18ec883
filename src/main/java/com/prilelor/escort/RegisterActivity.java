/*
 * Shows a login page from the app's assets in a full-screen WebView and lets that page ask the
 * native side for a gallery image. The page calls openNativeGallery on the injected bridge, which
 * starts the system image picker. The result comes back through onActivityResult, which decodes
 * the picked image, recompresses it as JPEG and hands it to the page's receiveAvatarFromNative
 * function as a Base64 data URL.
 */
package com.prilelor.escort;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// 原生相册中转：网页通过 NebulaBridge 调起系统相册，选中的图片以 Base64 回传给网页
public class RegisterActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Request code that links the picker launch to its result; results with any other code are
     * ignored.
     */
    private static final int NATIVE_GALLERY_CODE = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        // 允许 JavaScript 执行
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // 允许 WebView 访问本地文件系统
        settings.setAllowFileAccess(true);

        // 允许混合内容
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // assets 内的跳转留在 WebView 中，挂着原生桥的页面不跳往别处
        webView.setWebViewClient(new AssetPagesWebViewClient());
        // 网页与原生之间的通信桥
        webView.addJavascriptInterface(new Object() {
            // Without this annotation, page JavaScript cannot call the method on the object
            // registered as NebulaBridge.
            @JavascriptInterface
            public void openNativeGallery() {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, NATIVE_GALLERY_CODE);
            }
        }, "NebulaBridge");
        // 加载位于 assets/www 目录下的登录页
        webView.loadUrl("file:///android_asset/www/login_form.html");
    }

    // 等原生相册选完图片回来，处理并转换成 Base64 交给网页的逻辑
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing intent falls through silently, with no toast and no
        // callback to the page.
        if (requestCode == NATIVE_GALLERY_CODE && resultCode == android.app.Activity.RESULT_OK && data != null) {
            try {
                // 1. 获取原生相册返回的图片 Uri
                android.net.Uri selectedImage = data.getData();
                // 2. 通过 ContentResolver 读取图片流
                android.graphics.Bitmap bitmap;
                // Try-with-resources closes the stream even when decoding throws.
                try (java.io.InputStream in = getContentResolver().openInputStream(selectedImage)) {
                    bitmap = android.graphics.BitmapFactory.decodeStream(in);
                }

                // 3. 将图片在本地进行压缩打包
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                // Quality 60 (on a 0–100 scale) shrinks the payload. Base64 then adds about a
                // third, so a 300 KB JPEG becomes a string of roughly 400 KB.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 60, baos);

                // 4. 组装成网页能读取的 Base64 data URL
                String base64Image = "data:image/jpeg;base64," + android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);

                // 5. 把图片交给网页展示
                webView.post(() -> webView.evaluateJavascript("javascript:receiveAvatarFromNative('" + base64Image + "')", null));

            } catch (Exception e) {
                // Any exception from opening, decoding or compressing ends here, and the page
                // receives nothing.
                Toast.makeText(this, "读取图片异常", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
