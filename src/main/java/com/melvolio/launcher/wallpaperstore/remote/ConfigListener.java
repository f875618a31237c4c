/*
 * Callback pair through which ConfigLoader reports a parsed ConfigBean or a failure.
 */
package com.melvolio.launcher.wallpaperstore.remote;

import com.melvolio.launcher.wallpaperstore.beans.ConfigBean;

public interface ConfigListener {
    void onConfigLoaded(ConfigBean configBean);
    void onConfigFailed();
}
