/*
 * Initialises AppSettings and AuthService first, because the night-mode and proxy steps that
 * follow read settings. It then applies both and starts a silent update check with an empty
 * callback.
 */
package com.zenvolor.app;

import android.app.Application;

/**
 * 应用启动：初始化设置与登录状态，应用保存的暗色模式和代理，并静默检查更新
 * （结果由 MainActivity 通过 UpdateChecker.getPending / setListener 取用）。
 */
public class ZenvoLorApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(this);
        AuthService.init(this);
        AppSettings.applyDayNightMode();
        ProxyHelper.applyFromSettings();
        UpdateChecker.init(this);
        UpdateChecker.check(info -> { });
    }
}
