/*
 * Robolectric tests for the wallpaper features: applying the next server wallpaper by hand or on
 * screen-off, browsing categories, the full-screen view's set, download and share actions, and
 * picking a device image and then resetting. Each test gets a fresh local HTTP server over a cache
 * folder of solid-colour JPEGs, and the app is pointed at it through Constants. A wallpaper counts
 * as applied once its name is in the "last_wallpaper" preference. savedColor then tells which
 * image was written from the strongest channel of the centre pixel. Background work runs off the
 * main thread, so tests wait on conditions through Host.waitFor, and teardown waits for the
 * AsyncTask pool before stopping the server.
 */
package com.talvelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.activites.ChangeWallpaperActivity;
import com.talvelor.background.FullScreenViewActivity;
import com.talvelor.background.WallpapersCategoryActivity;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.services.MyService;
import com.talvelor.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.WallpaperServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which image
 * and savedColor rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    private final android.app.Application app = Host.app();
    /**
     * A new server is made for each test and stopped in stopServer.
     */
    private WallpaperServer server;
    private File folder;

    /** Serves City/c.jpg (red), Nature/a.jpg (green) and Nature/b.jpg (blue). */
    @Before
    public void startServer() throws Exception {
        // Category folders sort City before Nature, so the server's order is c.jpg, then a.jpg,
        // then b.jpg.
        folder = new File(app.getCacheDir(), "served");
        image(new File(folder, "City/c.jpg"), Color.RED);
        image(new File(folder, "Nature/a.jpg"), Color.GREEN);
        image(new File(folder, "Nature/b.jpg"), Color.BLUE);
        // Port 0 lets the system pick a free port; the URL handed to the app is built from the
        // port actually bound and ends in a slash.
        server = new WallpaperServer(folder, 0);
        Constants.setWallpaperServer(app, "http://127.0.0.1:" + server.port() + "/");
    }

    /** Lets the Palette passes of a saved wallpaper end in the test that started them. */
    @After
    public void stopServer() throws InterruptedException {
        // The cast holds because Android's THREAD_POOL_EXECUTOR is a ThreadPoolExecutor;
        // getActiveCount counts only tasks running now, not queued ones.
        Host.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        server.stop();
    }

    static void image(File file, int color) throws Exception {
        // Creates the category folder first, so a file can go in a folder that does not exist yet.
        file.getParentFile().mkdirs();
        // A solid 60 by 100 bitmap is saved as JPEG at quality 95; JPEG is lossy, so the saved
        // colour is near but not exact, which is why savedColor compares channels.
        Bitmap bitmap = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private File saved(String dir) {
        // getDir gives the app's private folder of that name and creates it if needed; the file
        // name comes from the backgroundImageName resource, so "imageDir" and "imageDirBlr" hold
        // files of the same name.
        return new File(app.getDir(dir, Context.MODE_PRIVATE), app.getString(R.string.backgroundImageName));
    }

    /** The main colour channel of the saved wallpaper: RED, GREEN or BLUE, or 0 when none. */
    private int savedColor() {
        Bitmap b = saved("imageDir").exists() ? BitmapFactory.decodeFile(saved("imageDir").getPath()) : null;
        if (b == null) return 0;
        // Only the centre pixel is read; any crop or scale of a solid image keeps that pixel's
        // colour.
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        int r = Color.red(p), g = Color.green(p), bl = Color.blue(p);
        // Ties fall to the later choice: r equal to g with both above b gives GREEN, and three
        // equal channels give BLUE.
        return r > g && r > bl ? Color.RED : g > bl ? Color.GREEN : Color.BLUE;
    }

    /** Waits until the app has recorded the named wallpaper as applied, then checks the saved colour. */
    private void awaitWallpaper(String name, int color) throws InterruptedException {
        // The null default keeps the condition false until the preference is written.
        Host.waitFor(() -> name.equals(PreferenceManager.getDefaultSharedPreferences(app).getString("last_wallpaper", null)));
        assertEquals(color, savedColor());
    }

    private ChangeWallpaperActivity changeWallpaper() {
        // Accessibility is on before home launches; the change-wallpaper row then opens the screen
        // under test.
        Host.enableAccessibility();
        Activity home = Host.launchHome();
        Host.click(home.getWindow().getDecorView(), R.id.rl_changeWallpaper);
        return Host.next(home);
    }

    @Test
    public void autoChangeToggleShowsTheApplyNextRow() {
        ChangeWallpaperActivity activity = changeWallpaper();
        View row = activity.findViewById(R.id.rl_applyNextWallpaper);
        // The apply-next row is hidden while auto change is off; each toggle click flips both the
        // stored setting and the row.
        assertEquals(View.GONE, row.getVisibility());
        Host.click(activity.getWindow().getDecorView(), R.id.toggle_autoChangeWallpaper);
        assertTrue(Constants.getAutoWallpaperEnable(app));
        assertEquals(View.VISIBLE, row.getVisibility());
        Host.click(activity.getWindow().getDecorView(), R.id.toggle_autoChangeWallpaper);
        assertFalse(Constants.getAutoWallpaperEnable(app));
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void applyNextTakesTheWallpapersInTurnWrappingRound() throws Exception {
        // Auto change is set before the screen opens, so the apply-next row is already showing.
        Constants.setAutoWallpaperEnable(app, true);
        ChangeWallpaperActivity activity = changeWallpaper();
        View root = activity.getWindow().getDecorView();
        // The server order is City/c.jpg, Nature/a.jpg, Nature/b.jpg, so the fourth click wraps
        // back to c.jpg, red again.
        String[] names = {"c.jpg", "a.jpg", "b.jpg", "c.jpg"};
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.RED};
        for (int i = 0; i < names.length; i++) {
            Host.click(root, R.id.rl_applyNextWallpaper);
            awaitWallpaper(names[i], colors[i]);
        }
        // The test ends only once the imageDirBlr copy exists as well.
        Host.waitFor(() -> saved("imageDirBlr").exists());
    }

    @Test
    public void applyNextWithoutNetworkSaysSo() {
        Constants.setAutoWallpaperEnable(app, true);
        ChangeWallpaperActivity activity = changeWallpaper();
        // The network is removed after the screen opens, so only the click meets it, and it gets
        // the toast instead of a wallpaper.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.click(activity.getWindow().getDecorView(), R.id.rl_applyNextWallpaper);
        assertEquals("No internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenOffAppliesTheNextWallpaperWhileAutoChangeIsOn() throws Exception {
        // The service exists before either broadcast, so both screen-off events arrive while it is
        // there.
        Robolectric.setupService(MyService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the queued broadcast on the main looper, then gives background threads 300 ms; with
        // auto change off, nothing is saved in that time.
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertFalse(saved("imageDir").exists());
        Constants.setAutoWallpaperEnable(app, true);
        // With auto change on, the same broadcast applies the first served wallpaper, c.jpg.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitWallpaper("c.jpg", Color.RED);
    }

    @Test
    public void browseCategoriesThenAWallpaper() throws Exception {
        ChangeWallpaperActivity activity = changeWallpaper();
        Host.click(activity.getWindow().getDecorView(), R.id.rl_changeLockWallpaper);
        WallpapersCategoryActivity browser = Host.next(activity);
        RecyclerView list = browser.findViewById(R.id.rv_wallpapers);
        Host.waitFor(() -> list.getAdapter() != null);
        // One row per category; row 1 is Nature in name order. Clicking it reuses the list for
        // Nature's two images, where row 1 is b.jpg.
        assertEquals(2, list.getAdapter().getItemCount());
        Host.row(list, 1).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        Host.row(list, 1).performClick();
        // Clicking the image row starts FullScreenViewActivity with only the file name in
        // "image_name".
        Intent full = shadowOf(browser).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("b.jpg", full.getStringExtra("image_name"));
    }

    @Test
    public void unreachableServerShowsTheError() throws Exception {
        // The server is down before the browser starts, so its first request fails; the generic
        // error toast shows and the loader is hidden.
        server.stop();
        Activity browser = Host.start(new Intent(app, WallpapersCategoryActivity.class));
        Host.waitFor(() -> app.getString(R.string.msg_unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, browser.findViewById(R.id.pbLoader).getVisibility());
    }

    @Test
    public void fullScreenSetDownloadAndShare() throws Exception {
        FullScreenViewActivity full = Host.start(new Intent(app, FullScreenViewActivity.class).putExtra("image_name", "a.jpg"));
        View set = full.findViewById(R.id.llSetWallpaper);
        // Set and share appear only after the image has loaded, so the test waits before using
        // them.
        Host.waitFor(() -> set.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, full.findViewById(R.id.llShare).getVisibility());

        set.performClick();
        // Setting writes the green image, its imageDirBlr copy and a DATE_TIME_COLOR preference in
        // the background, so the test waits for all three together.
        Host.waitFor(() -> savedColor() == Color.GREEN && saved("imageDirBlr").exists()
                && PreferenceManager.getDefaultSharedPreferences(app).contains("DATE_TIME_COLOR"));

        full.findViewById(R.id.llDownloadWallpaper).performClick();
        // The download ends with the toast_saved text.
        Host.waitFor(() -> app.getString(R.string.toast_saved).equals(ShadowToast.getTextOfLatestToast()));

        full.findViewById(R.id.llShare).performClick();
        Host.waitFor(() -> shadowOf(full).peekNextStartedActivity() != null);
        // Share starts a chooser; the share intent itself sits in EXTRA_INTENT, and its stream is
        // a FileProvider URI for a temporary copy under the "unsent" path.
        Intent chooser = shadowOf(full).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.talvelor.fileprovider/unsent/Wallpapertemp.jpg", stream.toString());
    }

    @Test
    public void fullScreenWithoutANameShowsTheErrorAndNoButtons() {
        Activity full = Host.start(new Intent(app, FullScreenViewActivity.class));
        // Without "image_name", the error toast shows as soon as the screen starts.
        assertEquals(app.getString(R.string.msg_unknown_error), ShadowToast.getTextOfLatestToast());
        // isShown also checks the parents and window attachment, so a hidden ancestor passes too.
        for (int id : new int[]{R.id.llSetWallpaper, R.id.llDownloadWallpaper, R.id.llShare, R.id.pbLoader})
            assertFalse(full.findViewById(id).isShown());
    }

    @Test
    public void fromDeviceThenReset() throws Exception {
        ChangeWallpaperActivity activity = changeWallpaper();
        Host.click(activity.getWindow().getDecorView(), R.id.rl_applyLockDevice);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        image(photo, Color.BLUE);
        Host.pickImage(activity, photo);
        // The picked blue photo becomes the saved wallpaper, with its imageDirBlr copy.
        Host.waitFor(() -> savedColor() == Color.BLUE && saved("imageDirBlr").exists());

        MAccessibilityService service = Host.connectAccessibility();
        service.showHideLockScreen(true);
        ImageView wallpaper = Host.lockScreen(service).findViewById(R.id.wallpaper_iv);
        // With the lock screen shown, its wallpaper view holds a bitmap.
        assertNotNull(((BitmapDrawable) wallpaper.getDrawable()).getBitmap());

        // Auto change is switched on just before reset so the test can show that reset turns it
        // off too.
        Constants.setAutoWallpaperEnable(app, true);
        Host.click(activity.getWindow().getDecorView(), R.id.rl_resetWallaper);
        // Reset acts at once on the click: both saved files are gone and auto change is off, with
        // no wait.
        assertFalse(saved("imageDir").exists());
        assertFalse(saved("imageDirBlr").exists());
        assertFalse(Constants.getAutoWallpaperEnable(app));
        service.showHideLockScreen(true);
        // The ImageView found before reset is read again after the lock screen is shown anew; its
        // drawable now has no bitmap.
        assertNull("the next lock screen has the default look", ((BitmapDrawable) wallpaper.getDrawable()).getBitmap());
    }
}
