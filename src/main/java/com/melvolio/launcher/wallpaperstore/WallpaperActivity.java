/*
 * Shows the remote wallpaper list and opens the local wallpaper screen from the toolbar subtitle.
 * onCreate inflates the layout, makes the toolbar the action bar and wires the subtitle. It then
 * creates a ConfigLoader with this activity as its listener and calls loadWallpapers. The result
 * comes back through onConfigLoaded, which passes the config to the layout, or through
 * onConfigFailed, which shows the empty state. wallpapersLayout and presenter must both be
 * assigned before loadWallpapers runs.
 */
package com.melvolio.launcher.wallpaperstore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.melvolio.launcher.wallpaperstore.beans.ConfigBean;
import com.melvolio.launcher.wallpaperstore.remote.ConfigListener;
import com.melvolio.launcher.wallpaperstore.remote.ConfigLoader;
import com.melvolio.launcher.wallpaperstore.view.WallpapersLayout;

public class WallpaperActivity extends AppCompatActivity implements ConfigListener {
    Toolbar toolbar;
    WallpapersLayout wallpapersLayout;
    ImageView subtitleView;
    ConfigLoader presenter;

    @Override
    public void onConfigLoaded(ConfigBean configBean) {
        wallpapersLayout.setConfig(configBean);
    }

    public void loadWallpapers() {
        // The request starts first and the loading bar shows while it is pending; the result
        // arrives later through one of the two listener callbacks.
        presenter.loadConfig();
        wallpapersLayout.showLoadingBar();
    }

    @Override
    public void onConfigFailed() {
        wallpapersLayout.showEmpty();
    }

    public void refreshWallpapers(){
        // The null check lets this be called before onCreate has found the layout, in which case
        // it does nothing.
        if(wallpapersLayout != null) {
            wallpapersLayout.hideLoadingBar();
        }
    }

    public void cancelWallpapers(){
        if(wallpapersLayout != null) {
            wallpapersLayout.showLoadingBar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        toolbar = findViewById(R.id.toolbar);
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
        subtitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WallpaperActivity.this, WallpaperLocalActivity.class);
                WallpaperActivity.this.startActivity(intent);
            }
        });
        setSupportActionBar(toolbar);
        // The title is hidden, so the toolbar shows only its own child views, such as the subtitle
        // image.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        wallpapersLayout = findViewById(R.id.mWallpapersLayout);
        // The loader gets this activity as its ConfigListener, so its callbacks land in
        // onConfigLoaded or onConfigFailed.
        presenter = new ConfigLoader(this);
        loadWallpapers();
    }
}
