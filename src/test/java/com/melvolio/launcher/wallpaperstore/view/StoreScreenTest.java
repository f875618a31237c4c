/*
 * Drives the store screen end to end under Robolectric on a 360x400dp screen. host() returns the
 * base URL that the loaded entries start with, WallpaperActivity's WallpapersLayout loads pages of
 * wallpapers into its RecyclerView, and idleUntil waits until a condition holds while the main
 * looper runs. The tests cover the first page and card recolouring, paging by scrolling to the
 * end, the empty view after a failed config fetch with reload on tap, and the activities started
 * from a cell and from the toolbar.
 */
package com.melvolio.launcher.wallpaperstore.view;

import static com.melvolio.launcher.wallpaperstore.TestSupport.host;
import static com.melvolio.launcher.wallpaperstore.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;

import com.melvolio.launcher.wallpaperstore.R;
import com.melvolio.launcher.wallpaperstore.WallpaperActivity;
import com.melvolio.launcher.wallpaperstore.WallpaperDetailActivity;
import com.melvolio.launcher.wallpaperstore.WallpaperLocalActivity;
import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h400dp")
public class StoreScreenTest {

    /**
     * Set by open() for each test; the tests read the layout's wallpapers, page, recyclerView and
     * emptyView fields directly.
     */
    WallpaperActivity activity;
    WallpapersLayout layout;

    void open() {
        activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        layout = (WallpapersLayout) activity.findViewById(R.id.mWallpapersLayout);
    }

    /**
     * Gives the image view of the cell bound to the position; with no view holder there yet this
     * throws, which is why awaitFirstPage checks the holder before the drawable.
     */
    ImageView cell(int position) {
        return (ImageView) layout.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_item);
    }

    void awaitFirstPage() throws Exception {
        // The first page holds three wallpapers; also waiting for cell 0's drawable means its
        // image has arrived, not just the list.
        idleUntil(() -> layout.wallpapers.size() == 3 && layout.recyclerView.findViewHolderForAdapterPosition(0) != null
                && cell(0).getDrawable() != null);
    }

    @Test
    public void gridFillsFromTheHostAndCardsAreRecoloured() throws Exception {
        String base = host();
        open();
        awaitFirstPage();
        assertEquals(base + "red.png.s.jpg", layout.wallpapers.get(0).getUrLs());
        assertEquals(base + "red.png", layout.wallpapers.get(0).getUrLOrigin());
        // page is 1 after the first page and 0 after the second (see the scroll test), so pages
        // are loaded counting down.
        assertEquals(1, layout.page);
        CardView card = (CardView) cell(0).getParent();
        // The recolouring comes after the image loads, so the check waits until the card is no
        // longer white instead of expecting a fixed colour.
        idleUntil(() -> card.getCardBackgroundColor().getDefaultColor() != Color.WHITE);
        assertEquals(View.GONE, layout.emptyView.getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsThePagesDownToOneThenToastsLast() throws Exception {
        host();
        open();
        awaitFirstPage();
        // Scrolling 5000px on a 400dp-tall screen reaches the end of the grid, which loads the
        // next page: six items and page 0.
        layout.recyclerView.smoothScrollBy(0, 5000);
        idleUntil(() -> layout.wallpapers.size() == 6);
        assertEquals(0, layout.page);
        // With page at 0 there is nothing left to load, so reaching the end again only shows the
        // wallpaper_last toast and adds no items.
        layout.recyclerView.smoothScrollBy(0, 5000);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.wallpaper_last), ShadowToast.getTextOfLatestToast());
        assertEquals(6, layout.wallpapers.size());
    }

    @Test
    public void aFailedConfigShowsTheEmptyViewAndTappingItReloads() throws Exception {
        String base = host();
        // Pointing the app at a path the host does not serve makes the config fetch fail; host()
        // is called again before the tap so that the reload reaches the served files.
        System.setProperty("wallpaperstore.host", base + "missing/");
        open();
        idleUntil(() -> layout.emptyView.getVisibility() == View.VISIBLE);
        host();
        // Tapping the empty view reloads, and once the first page arrives it is hidden again.
        layout.emptyView.performClick();
        awaitFirstPage();
        assertEquals(View.GONE, layout.emptyView.getVisibility());
    }

    @Test
    public void aCellOpensTheDetailAndTheToolbarImageTheLocalScreen() throws Exception {
        String base = host();
        open();
        awaitFirstPage();
        cell(1).performClick();
        // Cell 1 is the second entry, green.png; its bean reaches the detail screen as the
        // Serializable extra named WallpaperBean.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperDetailActivity.class.getName(), detail.getComponent().getClassName());
        WallpaperBean bean = (WallpaperBean) detail.getSerializableExtra("WallpaperBean");
        assertEquals(base + "green.png", bean.getUrLOrigin());
        // Tapping the toolbar subtitle starts the local wallpapers screen.
        activity.findViewById(R.id.toolbar_subtitle).performClick();
        Intent local = shadowOf(activity).getNextStartedActivity();
        assertNotNull(local);
        assertEquals(WallpaperLocalActivity.class.getName(), local.getComponent().getClassName());
    }
}
