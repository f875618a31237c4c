/*
 * Shows wallpaper thumbnails in a two-column staggered grid and loads more as the user scrolls
 * down, acting as listener for a WallpaperListLoader. setConfig must run first: it creates the
 * loader and requests the config's starting page. Each successful load appends to the wallpapers
 * list, decrements page and refreshes the adapter, so pages are fetched counting down toward 1.
 * Near the bottom, the scroll listener calls loadNextPage, where the loading flag blocks
 * overlapping requests and a sliding bar shows progress. Failures and retries go through a
 * tappable empty view and callbacks on the hosting WallpaperActivity.
 */
package com.melvolio.launcher.wallpaperstore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvolio.launcher.wallpaperstore.R;
import com.melvolio.launcher.wallpaperstore.WallpaperActivity;
import com.melvolio.launcher.wallpaperstore.WallpaperDetailActivity;
import com.melvolio.launcher.wallpaperstore.remote.WallpaperListListener;
import com.melvolio.launcher.wallpaperstore.remote.WallpaperListLoader;
import com.melvolio.launcher.wallpaperstore.beans.ConfigBean;
import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;

import java.util.ArrayList;
import java.util.List;

public class WallpapersLayout extends FrameLayout implements WallpaperListListener {

    RecyclerView recyclerView;
    WallpaperAdapter adapter;
    /**
     * Created in setConfig and null until then, so loadCurrentPage and loadNextPage depend on
     * setConfig having run.
     */
    WallpaperListLoader presenter;
    DisplayMetrics displayMetrics;
    /**
     * Backing list for the adapter and for holder clicks; loads only append to it and nothing here
     * clears it.
     */
    List<WallpaperBean> wallpapers = new ArrayList<>();
    /**
     * Next page to request, counting down: a config page of 3 loads 3, then 2, then 1, after which
     * page is 0 and loadNextPage only shows the last-page toast.
     */
    int page = 0;
    float loadOffset = 0f;
    /**
     * Set by loadNextPage while its request is pending; both the success and failure callbacks
     * clear it.
     */
    boolean loading = false;
    LinearLayout emptyView;
    LinearLayout loadLayout;
    /**
     * Null until setConfig; the empty view's click handler uses it to choose between the
     * activity's loadWallpapers and retrying the current page.
     */
    ConfigBean config;
    public WallpapersLayout(Context context) {
        super(context);
        initMetrics();
    }

    public WallpapersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMetrics();
    }

    public WallpapersLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMetrics();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.mRecyclerView);
        loadLayout = findViewById(R.id.fl_load);
        emptyView = findViewById(R.id.tv_nodata);
        // Hidden at start; only onLoadFailed on an empty list or showEmpty makes it visible.
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a config there is no loader either, so the retry is handed to the
                // activity instead of loadCurrentPage.
                if (config==null){
                    emptyView.setVisibility(View.GONE);
                    if (getContext() instanceof Activity){
                         ((WallpaperActivity) getContext()).loadWallpapers();
                    }
                }else{
                    loadCurrentPage();
                    emptyView.setVisibility(View.GONE);
                    if (getContext() instanceof Activity){
                        ((WallpaperActivity) getContext()).cancelWallpapers();
                    }

                }
            }
        });
        // The bar rests 38dp below its laid-out place to stay hidden; showLoadingBar slides it to
        // 0 and hideLoadingBar back to this offset.
        loadOffset = dpToPx(38);
        loadLayout.setTranslationY(loadOffset);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingDecoration(dpToPx(3)));
        adapter = new WallpaperAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction of the latest scroll step, so a scroll that ends near the bottom after
            // moving up does not trigger a load.
            boolean scrolledDown = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                //上滑结束
                if (newState==RecyclerView.SCROLL_STATE_IDLE){
                    // One last-visible position per column; the largest shows how far down the
                    // user has reached.
                    int last[] = layoutManager.findLastVisibleItemPositions(new int[layoutManager.getSpanCount()]);
                    // Loads once within four items of the end after scrolling down: with 20 items,
                    // a largest visible position of 16 or more calls loadNextPage.
                    if (findMax(last) >= layoutManager.getItemCount() - 4&&scrolledDown){
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy>0){
                    scrolledDown = true;
                }else{
                    scrolledDown = false;
                }
            }
        });
    }

    class WallpaperAdapter extends RecyclerView.Adapter {
        /**
         * The only view type; getItemViewType returns it for every position.
         */
        static final int ITEM2_HEIGHT1 = 2;

        @Override
        public int getItemCount() {
            return wallpapers.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ITEM2_HEIGHT1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ItemHolder) holder, position);
        }

        public void bindItemHolder(final ItemHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case ITEM2_HEIGHT1:
                    ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
                    // Each thumbnail is half the screen width with a 9:14 shape, so a 1080px-wide
                    // display gives 540 by 840 pixels.
                    layoutParams.width = displayMetrics.widthPixels / 2;
                    layoutParams.height = (int) (layoutParams.width * 14 / 9f);
                    holder.image.setLayoutParams(layoutParams);
                    // Updated on every bind so the click listener, made once per holder, opens the
                    // wallpaper bound now even after the holder is recycled.
                    holder.position = position;
                    // Glide loads the image as a bitmap with disk caching for all variants, then
                    // Palette picks a vibrant color asynchronously to tint the card, with white as
                    // fallback; the cast needs the image's parent in the item layout to be a
                    // CardView.
                    Glide.with(getContext()).load(wallpapers.get(position).getUrLs()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(new com.bumptech.glide.request.target.BitmapImageViewTarget(holder.image) {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> anim) {
                            super.onResourceReady(resource, anim);
                            android.support.v7.graphics.Palette.from(resource).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(android.support.v7.graphics.Palette palette) {
                                    ((CardView)holder.image.getParent()).setCardBackgroundColor(palette.getVibrantColor(Color.parseColor("#ffffff")));
                                }
                            });
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case ITEM2_HEIGHT1:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item, parent, false);
                    break;
                default:
                    break;
            }
            return new ItemHolder(view);
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            ImageView image;
            CardView card;
            int position = 0;

            public ItemHolder(View view) {
                super(view);
                image = view.findViewById(R.id.iv_item);
                card = view.findViewById(R.id.cardview);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      Intent intent = new Intent(getContext(), WallpaperDetailActivity.class);
                        // The bean reaches the detail screen as an extra under the key
                        // "WallpaperBean".
                        intent.putExtra("WallpaperBean",wallpapers.get(position));
                        getContext().startActivity(intent);
                    }
                });
            }
        }
    }

    class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private StaggeredGridLayoutManager.LayoutParams params;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Every item gets spacing on the left, right and bottom; the left column's right side
            // is zeroed below so the gap between columns is one spacing, not two.
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

            //Top margin only for the first row
            if (position == 0 || position == 1) {
                outRect.top = spacing;
            }
            params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            // Span index 0 is the left column.
            if (params.getSpanIndex() == 0) {
                outRect.right = 0;
            }
        }
    }

    //dp->px
    private int dpToPx(float dp) {
        // Rounds to the nearest pixel: 3dp at density 2.625 gives 7.875 + 0.5 = 8.375, cast down
        // to 8.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private int findMax(int[] lastPositions) {
        // With positions {10, 11} from the two columns this returns 11; an empty array would
        // return Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    private void refreshAdapter() {
        // Rebinds every item after each appended page instead of notifying only the inserted
        // range.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWallpapersLoaded(List<WallpaperBean> wallpapers) {
        // The page just loaded is appended before page is decremented, so the next loadNextPage
        // asks for the page below it.
        this.wallpapers.addAll(wallpapers);
        page--;
        refreshAdapter();
        loading = false;
        hideLoadingBar();
        emptyView.setVisibility(View.GONE);
        if (getContext() instanceof Activity){
            ((WallpaperActivity) getContext()).refreshWallpapers();
        }

    }

    @Override
    public void onLoadFailed() {
        // A failed page leaves the items already shown in place; the empty view appears only over
        // an empty grid.
        if (wallpapers.size()<=0){
            emptyView.setVisibility(View.VISIBLE);
        }
        // page is not decremented on failure, so a later scroll retries the same page once loading
        // is cleared.
        loading = false;
        hideLoadingBar();
        if (getContext() instanceof Activity){
            ((WallpaperActivity) getContext()).refreshWallpapers();
        }
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
        // Each call builds a new loader with this layout as its listener.
        presenter = new WallpaperListLoader(this);
        page = config.getPage();
        // This first request neither shows the loading bar nor sets loading.
        presenter.loadWallpapers(page);
    }

    public void showLoadingBar(){
        // Slides the bar into view over 300ms.
        loadLayout.animate().translationY(0f).setDuration(300).start();
    }
    public void hideLoadingBar(){
        loadLayout.animate().translationY(loadOffset).setDuration(300).start();
    }

    /**
     * Casts the context to Activity, so the layout needs an Activity context; the screen width
     * read here sizes every thumbnail.
     */
    void initMetrics(){
        displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }


    public void loadCurrentPage() {
         // Used by the empty view's retry; requests the same page again because page only changes
         // on success.
         presenter.loadWallpapers(page);
    }

    public void loadNextPage() {
        // Calls made while a request is pending do nothing.
        if (!loading){
            // A page of 0 or less means the countdown has ended, so a last-wallpaper toast is
            // shown instead of a load.
            if (page<=0){
                Toast.makeText(getContext(),getContext().getResources().getString(R.string.wallpaper_last),Toast.LENGTH_SHORT).show();
            }else{
                showLoadingBar();
                loading = true;
                presenter.loadWallpapers(page);
            }

        }
    }

    public void showEmpty() {
        // Shows the empty view whatever the list holds, then lets the activity refresh.
        emptyView.setVisibility(View.VISIBLE);
        if (getContext() instanceof Activity){
            ((WallpaperActivity) getContext()).refreshWallpapers();
        }
    }
}
