/*
 * Loads the category map on a background thread, then on the UI thread switches one RecyclerView
 * between two modes: a list of category names and a two-column grid of one category's wallpapers.
 * showingCategory records the mode, so Back leaves a grid for the list before it leaves the
 * screen. Glide loads the thumbnails from the server's images folder.
 */
package com.talvelor.background;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvelor.R;
import com.talvelor.utils.Constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists the wallpaper server's categories; a category lists its wallpapers as thumbnails, and a
 * tap opens FullScreenViewActivity with the wallpaper's name.
 */
public class WallpapersCategoryActivity extends AppCompatActivity {
    private RecyclerView rv_wallpapers;
    /**
     * Keeps insertion order, so categories are listed in the order the fetch added them; each one
     * maps to its wallpaper file names.
     */
    private LinkedHashMap<String, List<String>> categories;
    private boolean showingCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_list);
        rv_wallpapers = findViewById(R.id.rv_wallpapers);
        // The fetch runs off the main thread; its result and its error both return through
        // runOnUiThread, because views may be touched only there.
        new Thread(() -> {
            try {
                LinkedHashMap<String, List<String>> loaded = Constants.fetchWallpaperCategories(this);
                runOnUiThread(() -> {
                    // Assigned on the UI thread, where all later reads happen.
                    categories = loaded;
                    showCategories();
                });
            } catch (Exception e) {
                // On any failure the spinner stops and categories stays null, so no list is shown.
                runOnUiThread(() -> {
                    findViewById(R.id.pbLoader).setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void showCategories() {
        findViewById(R.id.pbLoader).setVisibility(View.GONE);
        showingCategory = false;
        rv_wallpapers.setLayoutManager(new LinearLayoutManager(this));
        // The keys are copied into a list because the adapter reads them by position.
        rv_wallpapers.setAdapter(new ListAdapter(new ArrayList<>(categories.keySet()), R.layout.category_item) {
            @Override
            void bind(View view, String category) {
                ((TextView) view).setText(category);
                view.setOnClickListener(v -> showWallpapers(category));
            }
        });
    }

    private void showWallpapers(String category) {
        showingCategory = true;
        // The thumbnail URL is the server root, then images/, then the file name, joined with no
        // separator added.
        String images = Constants.getWallpaperServer(this) + "images/";
        rv_wallpapers.setLayoutManager(new GridLayoutManager(this, 2));
        // Each cell shows a thumbnail, and a tap passes the file name to FullScreenViewActivity as
        // image_name.
        rv_wallpapers.setAdapter(new ListAdapter(categories.get(category), R.layout.wallpaper_item) {
            @Override
            void bind(View view, String name) {
                Glide.with(WallpapersCategoryActivity.this).load(images + name).into((ImageView) view);
                view.setOnClickListener(v -> startActivity(new Intent(WallpapersCategoryActivity.this,
                        FullScreenViewActivity.class).putExtra("image_name", name)));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back from a grid rebuilds the category list instead of closing the screen.
        if (showingCategory) showCategories();
        else super.onBackPressed();
    }

    /** Rows of one layout, one per name. */
    abstract static class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> names;
        private final int layout;

        ListAdapter(List<String> names, int layout) {
            this.names = names;
            this.layout = layout;
        }

        /**
         * Subclasses fill each inflated row with its name and set its click handling.
         */
        abstract void bind(View view, String name);

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An anonymous holder is enough, since bind works on itemView directly and keeps no
            // cached views.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bind(holder.itemView, names.get(position));
        }

        @Override
        public int getItemCount() {
            return names.size();
        }
    }
}
