/*
 * Shows an update prompt built from an UpdateInfo. When the user taps update, it downloads the APK
 * to the app cache on a background thread and hands the file to the system installer through a
 * FileProvider URI. newInstance packs the info into fragment arguments, and onCreateDialog reads
 * them back and wires the buttons. startDownload reports progress by posting UI changes to the
 * main looper, then posts installApk once the file is written. A forced update hides the later
 * button and turns off cancellation, so back presses and outside taps do not close the dialog.
 */
package com.zenvolor.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用内更新对话框。
 * 下载 APK 到缓存目录后调起系统安装。
 */
public class UpdateDialogFragment extends DialogFragment {

    private static final String ARG_VERSION   = "version";
    private static final String ARG_CHANGELOG = "changelog";
    private static final String ARG_URL       = "url";
    private static final String ARG_FORCE     = "force";

    /**
     * Blocks a second download while one runs; it is reset only on failure, so the retry button
     * can start again.
     */
    private boolean downloading = false;
    private ProgressBar progressBar;
    private TextView progressText;
    private Button btnUpdate;
    private Button btnLater;

    /**
     * Values go into the arguments bundle so they survive fragment recreation, which constructor
     * fields would not.
     */
    public static UpdateDialogFragment newInstance(UpdateChecker.UpdateInfo info) {
        UpdateDialogFragment f = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VERSION,   info.versionName);
        args.putString(ARG_CHANGELOG, info.changelog);
        args.putString(ARG_URL,       info.apkUrl);
        args.putBoolean(ARG_FORCE,    info.forceUpdate);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Each value falls back to empty or false when there are no arguments, so the dialog still
        // builds, with a blank version.
        String version   = args != null ? args.getString(ARG_VERSION, "") : "";
        String changelog = args != null ? args.getString(ARG_CHANGELOG, "") : "";
        String url       = args != null ? args.getString(ARG_URL, "") : "";
        boolean force    = args != null && args.getBoolean(ARG_FORCE, false);

        Context ctx = requireContext();
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_update, null);

        TextView tvTitle    = view.findViewById(R.id.updateTitle);
        TextView tvChangelog = view.findViewById(R.id.updateChangelog);
        progressBar  = view.findViewById(R.id.updateProgress);
        progressText = view.findViewById(R.id.updateProgressText);
        btnUpdate    = view.findViewById(R.id.btnUpdate);
        btnLater     = view.findViewById(R.id.btnLater);

        tvTitle.setText("发现新版本 v" + version);
        // An empty changelog shows a generic message instead of a blank area.
        tvChangelog.setText(changelog.isEmpty() ? "有新版本可用，建议更新。" : changelog);

        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        // The url is captured here; an empty url makes new URL throw in the worker, which leads to
        // the retry path.
        btnUpdate.setOnClickListener(v -> startDownload(url));

        if (force) {
            btnLater.setVisibility(View.GONE);
            setCancelable(false);
        } else {
            btnLater.setOnClickListener(v -> dismiss());
        }

        Dialog dialog = new AlertDialog.Builder(ctx)
                .setView(view)
                .create();
        // Outside taps follow the same rule as setCancelable: they close the dialog only when the
        // update is optional.
        dialog.setCanceledOnTouchOutside(!force);
        return dialog;
    }

    // ── 下载 ─────────────────────────────────────────────

    private void startDownload(String url) {
        if (downloading) return;
        downloading = true;
        btnUpdate.setEnabled(false);
        btnUpdate.setText("下载中…");
        // Later is hidden once a download starts, so that button cannot close the dialog
        // mid-download.
        btnLater.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setText("0%");

        Handler main = new Handler(Looper.getMainLooper());
        // The application context is taken on the main thread before the worker starts, so the
        // download and installer do not depend on the fragment staying attached.
        Context appCtx = requireContext().getApplicationContext();

        new Thread(() -> {
            // Each download overwrites the same file in the cache directory.
            File apkFile = new File(appCtx.getCacheDir(), "update.apk");
            HttpURLConnection conn = null;
            try {
                conn = ProxyHelper.openConnection(new URL(url));
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "ZenvoLorApp/1.0");
                conn.connect();

                // getContentLength returns -1 when the server sends no length, and then the bar
                // stays at 0% until the installer opens.
                int total = conn.getContentLength();
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(apkFile)) {
                    byte[] buf = new byte[8192];
                    long downloaded = 0;
                    int len;
                    int lastPct = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        downloaded += len;
                        if (total > 0) {
                            // Long arithmetic avoids overflow; for example, 4,100,000 of 8,200,000
                            // bytes gives 50. A post happens only when the whole percent changes,
                            // so there are at most 100 posts per download.
                            int pct = (int) (downloaded * 100 / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                main.post(() -> {
                                    progressBar.setProgress(pct);
                                    progressText.setText(pct + "%");
                                });
                            }
                        }
                    }
                }

                // Install is posted only after both streams have closed, so the file is fully
                // written before the installer reads it.
                main.post(() -> installApk(appCtx, apkFile));
            } catch (Exception e) {
                // Any exception, such as a bad url or a read timeout, turns the button into a
                // retry that calls startDownload again.
                main.post(() -> {
                    downloading = false;
                    btnUpdate.setEnabled(true);
                    btnUpdate.setText("重试");
                    progressText.setText("下载失败，请重试");
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // ── 安装 ─────────────────────────────────────────────

    private void installApk(Context ctx, File apkFile) {
        // The authority must match a FileProvider declared with the package name plus
        // .fileprovider, or getUriForFile throws.
        Uri apkUri = FileProvider.getUriForFile(ctx,
                ctx.getPackageName() + ".fileprovider", apkFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK is needed because
        // the activity is started from an application context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
