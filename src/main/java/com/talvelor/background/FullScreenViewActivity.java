/*
 * Shows one wallpaper in full screen and lets the user set it as the app's background, save it to
 * the gallery or share it. The image name comes from the intent extra "image_name" and is loaded
 * with Glide into the shared imageBitmap field. The three action panels stay hidden until that
 * load succeeds. Each action runs on a worker thread behind a non-cancelable progress dialog,
 * which is then dismissed on the UI thread. On SDK versions before S, save and share first obtain
 * storage permission through EasyPermissions, and the permission callbacks pick the action to
 * resume from the request code.
 */
package com.talvelor.background;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talvelor.R;
import com.talvelor.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own click listener for the three panels and as the EasyPermissions callback target,
 * so it receives both forwarded permission results and clicks.
 */
public class FullScreenViewActivity extends Activity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = FullScreenViewActivity.class.getSimpleName();
    /**
     * Both permissions are checked and requested together; a request counts as satisfied only when
     * every entry is held.
     */
    public static String[] STORAGE_PERMISSION = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The two request codes tell onPermissionsGranted whether to resume downloading or sharing.
     */
    private static final int STORAGE_PERMISSION_SAVE_REQUEST = 10;
    private static final int STORAGE_PERMISSION_SHARE_REQUEST = 11;
    private ImageView fullImageView;
    private LinearLayout llSetWallpaper;
    private LinearLayout llDownloadWallpaper;
    private LinearLayout llshare;
    private Utils utils;
    /**
     * Assigned only in onResourceReady, and read by the set, download and share actions.
     */
    private Bitmap imageBitmap;
    /**
     * Preference key under which setDateTimeColor stores the text colour picked from the image's
     * top strip.
     */
    private static final String DATE_TIME_COLOR = "DATE_TIME_COLOR";
    /**
     * Appended to the server URL to fetch the image, and reused as the gallery title in
     * saveImageToSDCard.
     */
    String selectedPhoto;
    /**
     * Holds the activity itself, used by setAsWallpaper as the context for saving files and
     * showing toasts.
     */
    Context mContxt;
    private ProgressBar pbLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_view);
        mContxt = this;

        Window w = getWindow();
        // Allows the layout to extend past the screen bounds, so the image can sit behind the
        // system bars.
        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        try {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // clear FLAG_TRANSLUCENT_STATUS flag:
        try {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // finally change the color
        try {
            w.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // LAYOUT_FULLSCREEN lets content draw under the status bar, and LAYOUT_STABLE keeps the
        // insets fixed while bars change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        fullImageView = findViewById(R.id.imgFullscreen);
        llSetWallpaper = findViewById(R.id.llSetWallpaper);
        llDownloadWallpaper = findViewById(R.id.llDownloadWallpaper);
        llshare = findViewById(R.id.llShare);
        pbLoader = findViewById(R.id.pbLoader);
        utils = new Utils(this);

        llSetWallpaper.setOnClickListener(this);
        llDownloadWallpaper.setOnClickListener(this);
        llshare.setOnClickListener(this);

        // Drawable alpha runs from 0 to 255, so 70 leaves each panel background about 27% opaque
        // over the image.
        llSetWallpaper.getBackground().setAlpha(70);
        llDownloadWallpaper.getBackground().setAlpha(70);
        llshare.getBackground().setAlpha(70);

        selectedPhoto = getIntent().getStringExtra("image_name");

        // Without the extra, only an error toast is shown and no load starts.
        if (selectedPhoto != null) {
            fetchFullResolutionImage(selectedPhoto);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Builds the URL from the server base, for example base + "images/" + "sea.jpg". It hides the
     * actions during the load so none of them can run before imageBitmap is set.
     */
    private void fetchFullResolutionImage(String fileName) {
        String baseUrl = Constants.getWallpaperServer(this) + "images/";
        String fullUrl = baseUrl + fileName;


        pbLoader.setVisibility(View.VISIBLE);
        llSetWallpaper.setVisibility(View.GONE);
        llDownloadWallpaper.setVisibility(View.GONE);
        llshare.setVisibility(View.GONE);

        // Passing the application context binds the request to the application's lifecycle rather
        // than to this activity's.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(fullUrl)

                .into(new CustomTarget<Bitmap>() {
                    // Keeps the loaded bitmap for later actions, shows it, and only then reveals
                    // the three panels.
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // This method is called when the image is successfully loaded
                        imageBitmap = resource;
                        fullImageView.setImageBitmap(imageBitmap);
                        pbLoader.setVisibility(View.GONE);
                        llSetWallpaper.setVisibility(View.VISIBLE);
                        llDownloadWallpaper.setVisibility(View.VISIBLE);
                        llshare.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        pbLoader.setVisibility(View.GONE);
                        super.onLoadFailed(errorDrawable);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        return EasyPermissions.hasPermissions(context, perms);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The granted list can cover only part of STORAGE_PERMISSION, so the full set is checked
        // again. If anything is still missing, the same request is repeated; otherwise the action
        // matching the code resumes.
        switch (requestCode) {
            case STORAGE_PERMISSION_SAVE_REQUEST:
                if (!hasPermissions(this, STORAGE_PERMISSION))
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage_save), STORAGE_PERMISSION_SAVE_REQUEST, STORAGE_PERMISSION);
                else downloadWallpaer();
                break;
            case STORAGE_PERMISSION_SHARE_REQUEST:
                if (!hasPermissions(this, STORAGE_PERMISSION))
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage_share), STORAGE_PERMISSION_SHARE_REQUEST, STORAGE_PERMISSION);
                else shareWallpaper();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // When a permission was denied with "don't ask again", only the system settings screen can
        // grant it, so that dialog is shown instead of a toast.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            Toast.makeText(FullScreenViewActivity.this, "Required permission is not granted.!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llDownloadWallpaper:
                // Check for storage permission before downloading
                if (!hasPermissions(this, STORAGE_PERMISSION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage_save), STORAGE_PERMISSION_SAVE_REQUEST, STORAGE_PERMISSION);
                } else {
                    downloadWallpaer();
                }
                break;
            case R.id.llSetWallpaper:
                // The dialog blocks further input until the worker thread below finishes and
                // closes it on the UI thread.
                final ProgressDialog progress = new ProgressDialog(FullScreenViewActivity.this);
                progress.setTitle("Setting Wallpaper");
                progress.setMessage("Please Wait...");
                progress.setCancelable(false);
                progress.show();

                // File writing and palette work run off the main thread; toasts from that work are
                // posted back to the main looper.
                new Thread(new Runnable() {
                    public void run() {
                        setAsWallpaper(imageBitmap);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                closeDialog(progress);
                            }
                        });
                    }
                }).start();
                break;
            case R.id.llShare:
                if (!hasPermissions(this, STORAGE_PERMISSION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage_share), STORAGE_PERMISSION_SHARE_REQUEST, STORAGE_PERMISSION);
                else shareWallpaper();
                break;
        }
    }

    /**
     * The file path returned by the save is discarded here.
     */
    public void setAsWallpaper(Bitmap bitmap) {
        saveToInternalSorage(mContxt, bitmap);
    }

    /**
     * Starts two asynchronous palette jobs on regions of the bitmap, writes the bitmap at JPEG
     * quality 100 into the private "imageDir" directory, then writes a blurred copy. The
     * wallpaper-updated flag is set after each write, and a result toast is posted to the main
     * thread. The returned absolute path is the same whether or not the write succeeded.
     */
    public static String saveToInternalSorage(Context context, Bitmap bitmapImage) {

        // Samples only the top 200 pixel rows. In a 1080x1920 image that is rows 0 to 199, the
        // strip that decides the date and time text colour.
        Palette.from(bitmapImage).setRegion(0, 0, bitmapImage.getWidth(), 200).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@Nullable Palette palette) {
                int color = context.getResources().getColor(R.color.date_text);
                color = palette.getDominantColor(color);

                // Picks the text colour for contrast: a dominant colour with luminance under 0.5
                // gives white text, anything lighter gives R.color.dark_color.
                color = isDark(color) ? Color.WHITE : context.getResources().getColor(R.color.dark_color);

                setDateTimeColor(context, color);

            }
        });

        // Samples the lower half; for a height of 1920 that is rows 960 to 1920. Its vibrant
        // colour, or R.color.selected if none is found, is saved as the wallpaper colour.
        Palette.from(bitmapImage).setRegion(0, bitmapImage.getHeight() / 2, bitmapImage.getWidth(), bitmapImage.getHeight()).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@Nullable Palette palette) {
                int color = context.getResources().getColor(R.color.selected);
                color = palette.getVibrantColor(color);
                Constants.setWallpaperColor(context, color);
            }
        });

        // app-private directory "app_imageDir"
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, context.getString(R.string.backgroundImageName));

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.close();
            Constants.setWallpaperUpdated(context, true);

            saveBlurImage(context, bitmapImage);

            // This method runs on a worker thread, and a Toast must be shown from a looper thread,
            // so both outcomes post to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.toast_wallpaper_set), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.toast_wallpaper_set_failed), Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }
        return mypath.getAbsolutePath();
    }

    /**
     * Writes a blurred copy under the same file name in "imageDirBlr". Blurry renders into an
     * off-screen ImageView, and its bitmap is read back out. Sampling 4 downscales before a
     * radius-25 blur, and a grey overlay with alpha 66 of 255 is applied. Any exception, including
     * a failed cast, is only printed.
     */
    public static void saveBlurImage(Context context, Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDirBlr", Context.MODE_PRIVATE);

        File mypath=new File(directory,context.getString(R.string.backgroundImageName));

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            ImageView blurTarget = new ImageView(context);

            Blurry.with(context).radius(25)
                    .sampling(4)
                    .color(Color.argb(66, 150, 150, 150))
                    .from(bitmapImage).into(blurTarget);

            BitmapDrawable drawable = (BitmapDrawable) blurTarget.getDrawable();
            Bitmap bluredBitmap = drawable.getBitmap();
            // Use the compress method on the BitMap object to write image to the OutputStream
            bluredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.close();
            Constants.setWallpaperUpdated(context, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * apply() commits asynchronously, so a read in the same instant may still see the old colour.
     */
    public static void setDateTimeColor(Context context, int color) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(DATE_TIME_COLOR, color)
                .apply();
    }

    /**
     * Relative luminance runs from 0 to 1. Mid grey 0x888888 gives about 0.25, so it counts as
     * dark and gets white text.
     */
    public static boolean isDark(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5;
    }


    /**
     * Replaces files/unsent/Wallpapertemp.jpg with a JPEG at quality 90, so each share overwrites
     * the previous file. It returns null on any write error, and shareWallpaper checks for that.
     */
    private File getOutPutMediaFile(Bitmap scaleImage) {
        File mediaFileDir = new File(getFilesDir().getAbsolutePath() + File.separator + "unsent" + File.separator);
        mediaFileDir.mkdirs();
        File mediaFile = new File(mediaFileDir, "Wallpapertemp" + ".jpg");
        if (mediaFile.exists()) {
            mediaFile.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);
            scaleImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mediaFile;
    }


    public void shareWallpaper() {
        // Captures the current bitmap before the thread starts, so the worker uses this reference
        // throughout.
        final Bitmap bmp = imageBitmap;

        final ProgressDialog progress = new ProgressDialog(FullScreenViewActivity.this);
        progress.setTitle("Sharing Wallpaper");
        progress.setMessage("Please Wait...");
        progress.setCancelable(false);
        progress.show();

        new Thread(new Runnable() {
            public void run() {
                Intent share = new Intent(Intent.ACTION_SEND);
                File tmpFile = getOutPutMediaFile(bmp);
                // The read grant lets the receiving app open the content URI; setFlags replaces
                // any flags set earlier.
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority string must match a FileProvider authority registered for this
                // package, or getUriForFile throws.
                Uri myUri = tmpFile == null ? null : FileProvider.getUriForFile(FullScreenViewActivity.this, FullScreenViewActivity.this.getPackageName() + ".fileprovider", tmpFile);

                runOnUiThread(new Runnable() {
                    public void run() {
                        share.setType("image/jpg");
                        share.putExtra(Intent.EXTRA_STREAM, myUri);
                        // The chooser opens only when a URI was produced; the dialog is closed in
                        // both branches.
                        if (myUri != null) startActivity(Intent.createChooser(share, "Select"));
                        else Toast.makeText(FullScreenViewActivity.this, getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
                        closeDialog(progress);
                    }
                });
            }
        }).start();

    }

    /**
     * Uses the same pattern as sharing: a blocking dialog, the save on a worker thread, and the
     * dismiss posted back to the UI thread.
     */
    public void downloadWallpaer() {
        final ProgressDialog progress = new ProgressDialog(FullScreenViewActivity.this);
        progress.setTitle("Downloading Wallpaper");
        progress.setMessage("Please Wait...");
        progress.setCancelable(false);
        progress.show();

        new Thread(new Runnable() {
            public void run() {
                saveImageToSDCard(selectedPhoto, imageBitmap, FullScreenViewActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        closeDialog(progress);
                    }
                });
            }
        }).start();
    }

    /**
     * Success means insertImage returned a non-null URI. The name becomes the image title and the
     * description is null. The context is cast to this activity, so callers must pass a
     * FullScreenViewActivity.
     */
    public void saveImageToSDCard(String name, Bitmap bmp, final Context context) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        final boolean saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, name, null) != null;
        ((FullScreenViewActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(saved ? R.string.toast_saved : R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Errors from dismiss, for example once the activity window is gone, are printed rather than
     * thrown, so a worker finishing late does not crash the app.
     */
    private void closeDialog(ProgressDialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
