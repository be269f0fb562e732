/*
 * Screen for choosing how the lock screen wallpaper is supplied. onCreate sets up a toolbar, a
 * toggle for automatic wallpaper changes, and rows to fetch the next wallpaper, browse categories,
 * pick an image from the device, and reset. The toggle's stored state, read and written through
 * Constants, decides whether the fetch row is visible. Picking from the device goes through
 * ImagePicker, whose result returns in onActivityResult. There the file is decoded with Glide and
 * handed to FullScreenViewActivity for saving.
 */
package com.talvelor.activites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.talvelor.R;
import com.talvelor.background.FullScreenViewActivity;
import com.talvelor.background.WallpapersCategoryActivity;
import com.talvelor.utils.Constants;

import java.io.File;

public class ChangeWallpaperActivity extends AppCompatActivity {
     ToggleButton toggle_autoChangeWallpaper;
     RelativeLayout rl_applyNextWallpaper;
    /**
     * Set to this activity in onCreate and used by every listener and callback below, so none of
     * them may run before onCreate assigns it.
     */
    Context context;
    Typeface typefaceBold;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_wallpaper);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.app_txt_colr));
        getSupportActionBar().setTitle("Change Wallpaper");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context=this;

        toggle_autoChangeWallpaper = findViewById(R.id.toggle_autoChangeWallpaper);
        rl_applyNextWallpaper=findViewById(R.id.rl_applyNextWallpaper);

        // One medium-weight font is loaded from assets once and applied to all five row labels.
        typefaceBold = Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf");
        ((TextView) findViewById(R.id.tv_autoChangeWallpaper)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_changeLockWallpaper)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_applyWallFromDevice)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_resetWallpaper)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_applyNextWallpaper)).setTypeface(typefaceBold);

        // The saved auto-change setting is applied before the toggle's listener is attached, so
        // this initial setChecked does not write the preference back; the fetch row is shown only
        // while auto-change is on.
        if (Constants.getAutoWallpaperEnable(context)) {
            toggle_autoChangeWallpaper.setChecked(true);
            rl_applyNextWallpaper.setVisibility(View.VISIBLE);
        } else {
            toggle_autoChangeWallpaper.setChecked(false);
            rl_applyNextWallpaper.setVisibility(View.GONE);
        }

        rl_applyNextWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With a connection, Constants is asked to fetch the wallpaper list (passing
                // true), and the download notice is posted on the row's view to appear 1000 ms
                // later; without one, only the no-internet toast appears.
                if(isNetworkConnected(context)){
                    Constants.getWallpaperList(context,true);
                    rl_applyNextWallpaper.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(context, "Downloading wallpaper", Toast.LENGTH_LONG).show();
                        }
                    },1000);


                }else {

                    Toast.makeText(context, "No internet", Toast.LENGTH_LONG).show();
                }

            }
        });

        // Every toggle change stores the new value and shows or hides the fetch row to match, so
        // the row's visibility follows the stored flag.
        toggle_autoChangeWallpaper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Constants.setAutoWallpaperEnable(context, b);
                    rl_applyNextWallpaper.setVisibility(View.VISIBLE);
                } else {
                    Constants.setAutoWallpaperEnable(context, b);
                    rl_applyNextWallpaper.setVisibility(View.GONE);
                }

            }
        });

        findViewById(R.id.rl_changeLockWallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent=new Intent(context,WallpapersCategoryActivity.class);
                startActivity(intent);
            }
        });

        // The device image row only launches the picker; the chosen file arrives later in
        // onActivityResult.
        findViewById(R.id.rl_applyLockDevice).setOnClickListener(view->
                getCustomAppBackground());

        findViewById(R.id.rl_resetWallaper).setOnClickListener(view-> {
            // Unchecking fires the toggle listener only when the toggle was on; the explicit save
            // and hide after it cover the case where it was already off.
            toggle_autoChangeWallpaper.setChecked(false);
            Constants.setAutoWallpaperEnable(context, false);
            rl_applyNextWallpaper.setVisibility(View.GONE);
            // Removes the saved background and its blurred copy, stored under the same
            // resource-named file in two app-private directories; a file that is absent is not
            // touched.
            File directory = context.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath = new File(directory, getString(R.string.backgroundImageName));
            if (mypath.exists() || mypath.canRead())
                mypath.delete();
            File directoryBlur = context.getDir("imageDirBlr", Context.MODE_PRIVATE);
            File mypathBlurImage = new File(directoryBlur, getString(R.string.backgroundImageName));
            if (mypathBlurImage.exists() || mypathBlurImage.canRead())
                mypathBlurImage.delete();
            // Marked as updated through Constants only after both files have been removed.
            Constants.setWallpaperUpdated(context, true);
            Toast.makeText(context, "Reset wallpaper", Toast.LENGTH_LONG).show();
        });

    }

    /**
     * Requests a cropped image compressed to under 1024 KB and no larger than 1080 by 1920 pixels;
     * start() returns at once and the picked file comes back through onActivityResult.
     */
    public void getCustomAppBackground() {
        ImagePicker.with(this)
                .crop()                    //Crop image(Optional)
                .compress(1024)            //Final image size will be less than 1 MB(Optional)
                .maxResultSize(1080, 1920)    //Final image resolution will be less than 1080 x 1920(Optional)
                .start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
            // Any result carrying a data URI is handled here, whatever its requestCode or
            // resultCode; the URI's path is treated as a local file path and used only if that
            // file exists.
            if(data!= null){
                    Uri uri = data.getData();
                    if(uri != null) {
                         String str=uri.getPath();
                         File file=new File(str);
                         if(file.exists())
                         {
                             // Glide decodes the file into a Bitmap asynchronously, and
                             // onResourceReady passes it to
                             // FullScreenViewActivity.saveToInternalSorage; onLoadCleared is empty
                             // because this target keeps no reference to the bitmap.
                             Glide.with(context).asBitmap().load(str).into(new CustomTarget<Bitmap>() {
                                 @Override
                                 public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                     FullScreenViewActivity.saveToInternalSorage(context,bitmap);
                                 }

                                 @Override
                                 public void onLoadCleared(@Nullable Drawable placeholder) {

                                 }
                             });
                         }
                    }
            }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button; returning true marks the navigation
        // as handled.
        onBackPressed();
        return true;
    }

    private boolean isNetworkConnected(Context context){
        // A network counts as connected only if an active network exists and reports itself
        // connected; with no active network, the null check short-circuits to false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
}
