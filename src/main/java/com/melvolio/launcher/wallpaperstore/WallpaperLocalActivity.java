/*
 * Shows a two-column grid of wallpapers stored in the local database, and opens the detail screen
 * for a tapped tile or for an image picked from the gallery. onCreate loads every stored
 * WallpaperBean once into the wallpapers list. The inner adapter reads that list for its count,
 * its binding and its clicks. Each holder records its last bound position so its click handler can
 * look the bean up later. A gallery pick returns through onActivityResult, which turns the content
 * URI into a file path and wraps it in a bean marked external.
 */
package com.melvolio.launcher.wallpaperstore;

import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.exception.DownloadException;
import com.melvolio.launcher.wallpaperstore.util.DataStore;

import java.util.ArrayList;
import java.util.List;

public class WallpaperLocalActivity extends AppCompatActivity {

    Toolbar toolbar;
    LinearLayout galleryLayout, liveWallpaperLayout;

    /**
     * Filled only in onCreate, so beans added to the database later appear only when the activity
     * is created again.
     */
    List<WallpaperBean> wallpapers = new ArrayList<>();
    WallpaperAdapter adapter;
    RecyclerView gridView;
    /**
     * Screen size captured in onCreate; bindItem uses its width to size each tile.
     */
    DisplayMetrics outMetrics;
    /**
     * Converts density-independent pixels to pixels, rounding to nearest by adding 0.5 before
     * truncating; for example 3 dp at density 2.75 gives 8.25 + 0.5 = 8.75, cast to 8.
     */
    private int dpToPx(float dp) {
        float density = this.getResources().getDisplayMetrics().density;
        return (int)(dp*density + 0.5f);

    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0, the gallery pick, is handled; the live wallpaper chooser started
        // with code 1 has no handling here.
        if (requestCode == 0 && data!=null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Resolves the returned content URI to a file path through the media store's data
            // column, because the bean carries the image as a file path.
            Cursor cursor = this.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // A provider with no cursor, no row or no path leaves the screen unchanged.
            if (cursor == null)
                return;
            // Stays null unless the cursor has a first row and the column exists; the finally
            // block closes the cursor on every path, including an exception from getString.
            String picturePath = null;
            try {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0)
                    picturePath = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
            if (picturePath == null)
                return;
            // The bean is built on the spot rather than read from the database, and it travels
            // under the same "WallpaperBean" extra key that the grid's click handler uses.
            WallpaperBean wallpaperBean = new WallpaperBean();
            wallpaperBean.setFile(picturePath);
            wallpaperBean.setExternal(true);

            Intent intent = new Intent(this, WallpaperDetailActivity.class);
            intent.putExtra("WallpaperBean", wallpaperBean);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_local);
        // Must be filled before the adapter binds any item, because bindItem divides widthPixels
        // to size tiles.
        outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        toolbar = findViewById(R.id.toolbar);
        galleryLayout = findViewById(R.id.ll_wallpaper_gallery);
        galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a picker for any image type with request code 0, which onActivityResult
                // matches on.
                Intent i = new Intent(
                        Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                i.putExtra("crop", true);
                i.putExtra("return-data", true);
                startActivityForResult(i, 0);
            }
        });
        liveWallpaperLayout = findViewById(R.id.ll_wallpaper_livewallpaper);
        liveWallpaperLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                startActivityForResult(intent, 1);
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        gridView = findViewById(R.id.wallpaper_gridview);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        gridView.setLayoutManager(manager);
        gridView.addItemDecoration(new SpacingDecoration(dpToPx(3)));
        // A DownloadException from the database query is only logged, leaving the grid empty.
        try {
            List<WallpaperBean> list = DataStore.database.findAll(WallpaperBean.class);
            if(list != null){
                wallpapers.addAll(list);
            }
        } catch (DownloadException e) {
            e.printStackTrace();
        }

        adapter = new WallpaperAdapter();
        gridView.setAdapter(adapter);
    }

    /**
     * Adapter over the activity's wallpapers list with a single view type, 2, which both
     * createItemView and bindItem switch on.
     */
    public class WallpaperAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return wallpapers.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((WallpaperHolder) holder, position);
        }

        /**
         * Sizes the image to half the screen width at a 9:14 width-to-height ratio, so a 1080 px
         * wide screen gives 540 × 840, then loads the bean's file as a bitmap with Glide.
         */
        public void bindItem(final WallpaperHolder holder, int position){
            switch (holder.getItemViewType()){
                case 2:
                    ViewGroup.LayoutParams lp = holder.imageView.getLayoutParams();
                    lp.width = outMetrics.widthPixels/2;
                    lp.height = (int) (lp.width*14f/9f);
                    holder.imageView.setLayoutParams(lp);

                    // Saved so the holder's click listener, installed once in the constructor,
                    // opens the bean for whichever position the holder was last bound to.
                    holder.position = position;
                    Glide.with(WallpaperLocalActivity.this).load(wallpapers.get(position).getFile()).asBitmap().into(new BitmapImageViewTarget(holder.imageView) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            super.onResourceReady(resource, glideAnimation);
                            // Once the bitmap is shown, a palette is generated asynchronously and
                            // its vibrant colour tints the enclosing card, with the given default
                            // used when no vibrant swatch is found.
                            Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    // Relies on the image view's direct parent in the item layout
                                    // being the CardView.
                                    CardView cardView= (CardView)holder.imageView.getParent();
                                    cardView.setCardBackgroundColor(palette.getVibrantColor(Color.parseColor("#ffffff")));
                                }
                            });
                        }
                    });
                    break;
            }
        }

        public WallpaperHolder createItemView(ViewGroup parent, int viewType){
            View view = null;
            switch (viewType){
                case 2:
                    view = LayoutInflater.from(WallpaperLocalActivity.this).inflate(R.layout.item, parent, false);
                    break;
            }
            return new WallpaperHolder(view);
        }

        class WallpaperHolder extends RecyclerView.ViewHolder{
            ImageView imageView;
            CardView cardView;
            int position = 0;
            public WallpaperHolder(View v){
                super(v);
                imageView = v.findViewById(R.id.iv_item);
                cardView = v.findViewById(R.id.cardview);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(WallpaperLocalActivity.this, WallpaperDetailActivity.class);
                        intent.putExtra("WallpaperBean", wallpapers.get(position));
                        startActivity(intent);
                    }
                });
            }
        }

    }

    /**
     * Gives every grid item the same gap on its left, right and bottom, and zeroes the right gap
     * of left-column items so the space between the columns is one gap, not two.
     */
    class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private StaggeredGridLayoutManager.LayoutParams lp;
        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);

            outRect.left = this.spacing;
            outRect.right = this.spacing;
            outRect.bottom = this.spacing;

            // Only the top row, positions 0 and 1, gets a top gap.
            if (itemPosition == 0 || itemPosition == 1)
                outRect.top = this.spacing;
            lp = (StaggeredGridLayoutManager.LayoutParams) view
                    .getLayoutParams();

            // With spacing 3 dp, a left-column item gets left 3 and right 0, and a right-column
            // item gets left 3 and right 3, so both outer edges and the middle gutter each measure
            // 3 dp.
            if (lp.getSpanIndex() == 0)// Left item
                outRect.right = 0;
        }

    }
}
