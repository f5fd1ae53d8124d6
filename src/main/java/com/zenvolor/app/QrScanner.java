/*
 * Scans QR codes from images the user long-presses in a WebView. The image is downloaded on a new
 * thread through ProxyHelper.openConnection, so it follows the app's proxy, and it is decoded with
 * ZXing. Toasts and the result are posted back to the main looper. WeChat links are first handed
 * straight to an activity; other results, and WeChat links that fail to launch, show a dialog to
 * copy the text and, for links, open it.
 */
package com.zenvolor.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class QrScanner {

    private QrScanner() {}

    /**
     * Attach a long-press listener to a WebView that scans QR codes from image long-presses.
     */
    public static void attachToWebView(WebView webView, Context context) {
        // Returning true consumes the long-press only for image hits that have a non-empty URL.
        // Any other hit returns false and keeps the WebView's default long-press handling.
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult result = webView.getHitTestResult();
            int type = result.getType();

            if (type == WebView.HitTestResult.IMAGE_TYPE
                    || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String url = result.getExtra();
                if (url != null && !url.isEmpty()) {
                    scanFromUrl(context, url);
                    return true;
                }
            }
            return false;
        });
    }

    /** Fetch an image from URL and scan for a QR code. */
    public static void scanFromUrl(Context context, String imageUrl) {
        // The toast is shown on the caller's thread, so this must be called from the main thread.
        // The network fetch then runs on a separate thread.
        Toast.makeText(context, "正在识别二维码…", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            try {
                conn = ProxyHelper.openConnection(new URL(imageUrl));
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "ZenvoLorApp/1.0");
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }

            if (bitmap == null) {
                // Toasts cannot be shown from this worker thread, so they are posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, "无法加载图片", Toast.LENGTH_SHORT).show());
                return;
            }

            String result = decode(bitmap);

            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    showResult(context, result);
                } else {
                    Toast.makeText(context, "未检测到二维码", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /** Run ZXing decoder on a bitmap. */
    private static String decode(Bitmap bitmap) {
        // Copies every pixel into one int array of width*height entries, so a 1000x1000 image
        // needs 1,000,000 ints. The pixels go through a luminance source and a HybridBinarizer,
        // and MultiFormatReader tries the formats it supports. Any decode exception, including
        // finding no code, yields null.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(source));

        try {
            return new MultiFormatReader().decode(binary).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** Check if a URL/text is a Wechat (微信) link. */
    private static boolean isWechatUrl(String text) {
        if (text == null) return false;
        if (text.startsWith("weixin://")) return true;
        // Possible Wechat domains
        String host = Uri.parse(text).getHost();
        if (host == null) return false;
        return host.endsWith("u.weixin.com")
                || host.endsWith("weixin.qq.com")
                || host.endsWith("u.wechat.com")
                || host.endsWith("wechat.com");
    }

    /** Try to open a URL with Wechat. Returns true if the activity could be started. */
    private static boolean launchWechat(Context context, String text) {
        try {
            Intent wxIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            wxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restrict weixin:// links to the Wechat package
            if (text.startsWith("weixin://")) {
                wxIntent.setPackage("com.tencent.mm");
            }
            context.startActivity(wxIntent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Show scan result dialog with auto Wechat redirect. */
    private static void showResult(Context context, String text) {
        boolean isLink = text.startsWith("http://") || text.startsWith("https://")
                || text.startsWith("weixin://");
        // If the launch fails, a toast is shown and execution falls through to the normal result
        // dialog.
        if (isLink && isWechatUrl(text)) {
            // Try to open directly in Wechat first
            if (launchWechat(context, text)) {
                Toast.makeText(context, "正在跳转微信…", Toast.LENGTH_SHORT).show();
                return;
            }
            // Fall back to user choice if Wechat not installed
            Toast.makeText(context, "无法打开微信，请确认已安装", Toast.LENGTH_SHORT).show();
        }

        // The copy button is always offered; the open button is added below only for links.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("二维码内容")
                .setMessage(text)
                .setNegativeButton("复制", (dialog, which) -> {
                    ClipboardManager cm = (ClipboardManager)
                            context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("QR", text));
                        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
                    }
                });

        if (isLink) {
            // Opens the text with a plain ACTION_VIEW intent. If no app can handle it, a toast is
            // shown instead.
            builder.setPositiveButton("打开链接", (dialog, which) -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_no_app_for_link, Toast.LENGTH_SHORT).show();
                }
            });
        }

        builder.show();
    }
}
