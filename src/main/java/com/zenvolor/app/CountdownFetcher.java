/*
 * Fetches the exam time on a new background thread and turns the milliseconds left into whole days
 * plus leftover hours. The Result is posted to the main looper. Only successful results replace
 * the static cache, so a failed fetch leaves the previous value in getCached.
 */
package com.zenvolor.app;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 考试倒计时。考试日期在网站后台（知识库管理）设定，接口：GET /exam_api.php?action=get，
 * 返回 exam_time（显示用）与 timestamp（秒）。剩余天数和小时数按本机时间计算。
 */
public final class CountdownFetcher {

    public static final String API_URL =
            "https://api.forum-host.example/exam_api.php?action=get";

    public static class Result {
        public final boolean success;
        public final int days;
        public final int hours;
        /** 考试时间（显示用），可能为 null。 */
        public final String target;

        Result(boolean success, int days, int hours, String target) {
            this.success = success;
            this.days = days;
            this.hours = hours;
            this.target = target;
        }
    }

    /** 总在主线程回调；失败时 result.success 为 false。 */
    public interface Callback {
        void onResult(Result result);
    }

    /** 上一次成功的结果。 */
    private static Result cached;

    private CountdownFetcher() {}

    public static Result getCached() { return cached; }

    public static void fetch(final Callback cb) {
        new Thread(() -> {
            // Starts out as a failure, so a non-200 status, a JSON error, success=false or a
            // missing timestamp all report success=false.
            Result result = new Result(false, 0, 0, null);
            try {
                ProxyHelper.Response res = ProxyHelper.get(API_URL);
                if (res.code == 200) {
                    JSONObject json = new JSONObject(res.body);
                    // The server's seconds are converted to milliseconds; a missing or zero
                    // timestamp becomes 0 and is rejected just below.
                    long examAt = json.optLong("timestamp", 0) * 1000L;
                    if (json.optBoolean("success") && examAt > 0) {
                        // 考试已过则显示 0 天
                        long left = Math.max(0, examAt - System.currentTimeMillis());
                        String target = json.optString("exam_time", "");
                        // Example: 200,000,000 ms left gives 200,000,000 / 86,400,000 = 2 days,
                        // and the remaining 27,200,000 ms / 3,600,000 = 7 hours, rounded down.
                        result = new Result(true, (int) (left / 86_400_000L),
                                (int) (left % 86_400_000L / 3_600_000L),
                                target.isEmpty() ? null : target);
                        cached = result;
                    }
                }
            } catch (Exception ignored) {
            }
            final Result r = result;
            // Runs after the try block, so the callback fires even when an exception was
            // swallowed.
            new Handler(Looper.getMainLooper()).post(() -> cb.onResult(r));
        }).start();
    }
}
