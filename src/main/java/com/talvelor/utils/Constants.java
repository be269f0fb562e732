/*
 * Reads and writes app settings in the same default preferences file MySettings uses. It also
 * holds helpers for permissions, system settings, the default dialer and camera apps, and native
 * ads. The wallpaper part fetches a JSON index from a configurable server. getWallpaperList, on
 * its own thread, picks the name after the last one applied, downloads and saves that image, and
 * only then records it as the last. Getters return a default for keys never written, and setters
 * use apply, so a new value reads back at once while the disk write happens later.
 */
package com.talvelor.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.talvelor.R;
import com.talvelor.background.FullScreenViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/** App-wide settings and helpers: profile, wallpaper, control panel and permission checks. */
public class Constants {
    public static final String[] STORAGE_PERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] POST_NOTIFICATION_PERMISSION = {Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Used until setWallpaperServer stores another base; paths such as wallpapers.json are
     * appended straight after it, so a stored base needs its trailing slash.
     */
    public static final String DEFAULT_WALLPAPER_SERVER = "https://wallpapers.example/";
    private static final String TAG = "Constants";

    private static SharedPreferences prefs(Context context) {
        // Going through MySettings keeps every key of the app in one preferences file.
        return MySettings.prefs(context);
    }

    public static boolean getAutoWallpaperEnable(Context context) {
        return prefs(context).getBoolean("auto_wallpaper", false);
    }

    public static void setAutoWallpaperEnable(Context context, boolean enable) {
        prefs(context).edit().putBoolean("auto_wallpaper", enable).apply();
    }

    public static boolean getControlEnabled(Context context) {
        return prefs(context).getBoolean("control_enabled", false);
    }

    public static void setControlEnabled(Context context, boolean enable) {
        prefs(context).edit().putBoolean("control_enabled", enable).apply();
    }

    /** Stores the setting and returns the state the toggle shows. */
    public static boolean setUseMaterialColor(Context context, boolean use) {
        prefs(context).edit().putBoolean("use_material_color", use).apply();
        // apply updates the in-memory preferences before returning, so this read already sees the
        // new value.
        return isUseMaterialColor(context);
    }

    public static boolean isUseMaterialColor(Context context) {
        return prefs(context).getBoolean("use_material_color", false);
    }

    /** Never null: "" when no name is set. */
    public static String getUserName(Context context) {
        return prefs(context).getString("user_name", "");
    }

    /** null clears the name. */
    public static void setUserName(Context context, String name) {
        prefs(context).edit().putString("user_name", name).apply();
    }

    public static String getUserImage(Context context) {
        return prefs(context).getString("user_image", null);
    }

    public static void setUserImage(Context context, String path) {
        prefs(context).edit().putString("user_image", path).apply();
    }

    public static String getUserHint(Context context) {
        return prefs(context).getString("user_hint", null);
    }

    public static void setUserHint(Context context, String hint) {
        prefs(context).edit().putString("user_hint", hint).apply();
    }

    public static int getWallpaperColor(Context context) {
        // The default colour comes from resources on every call until a colour is stored.
        return prefs(context).getInt("wallpaper_color", ContextCompat.getColor(context, R.color.selected));
    }

    public static void setWallpaperColor(Context context, int color) {
        prefs(context).edit().putInt("wallpaper_color", color).apply();
    }

    /** Set when a new wallpaper is saved; the lock screen reloads its images while it is set. */
    public static void setWallpaperUpdated(Context context, boolean updated) {
        prefs(context).edit().putBoolean("wallpaper_updated", updated).apply();
    }

    public static boolean getWallpaperUpdated(Context context) {
        return prefs(context).getBoolean("wallpaper_updated", false);
    }

    /** True until the user has rated the app. */
    public static boolean getRatingDailoge(Context context) {
        return prefs(context).getBoolean("ask_rating", true);
    }

    public static void setRatingDailoge(Context context, boolean ask) {
        prefs(context).edit().putBoolean("ask_rating", ask).apply();
    }

    public static boolean hasPermissions(Context context, String... perms) {
        // True only when every listed permission is granted.
        return EasyPermissions.hasPermissions(context, perms);
    }

    public static boolean checkSystemWritePermission(Context context) {
        // This permission is granted on a system settings screen, not through a runtime prompt.
        return Settings.System.canWrite(context);
    }

    public static boolean isRotationOn(Context context) {
        // A missing setting counts as 0, so rotation then reads as off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static String getPhonePkg(Context context) {
        return handlerPackage(context, new Intent(Intent.ACTION_DIAL));
    }

    public static String getCameraPkg(Context context) {
        return handlerPackage(context, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /** Package of the app that handles the intent, or "" when none does. */
    private static String handlerPackage(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities in the default category; when several apps
        // qualify and none is chosen as default, the resolved activity can be the system chooser,
        // and its package is returned.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? "" : info.activityInfo.packageName;
    }

    /**
     * The layout in adView must hold TextViews with these three ids, or the casts below fail;
     * setNativeAd comes last so the ad is bound to the views registered here.
     */
    public static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        adView.setNativeAd(nativeAd);
    }

    /** Base address of the wallpaper server, ending in "/". */
    public static String getWallpaperServer(Context context) {
        return prefs(context).getString("wallpaper_server", DEFAULT_WALLPAPER_SERVER);
    }

    public static void setWallpaperServer(Context context, String server) {
        prefs(context).edit().putString("wallpaper_server", server).apply();
    }

    /** Blocking: the server's categories, in its order, each with its wallpapers' names. */
    public static LinkedHashMap<String, List<String>> fetchWallpaperCategories(Context context) throws Exception {
        // Expects a JSON object whose keys are category names and whose values are string arrays,
        // such as {"Nature":["a.jpg","b.jpg"]}; any other value type throws JSONException. Must
        // run off the main thread, where the network call throws.
        JSONObject json = new JSONObject(new String(download(getWallpaperServer(context) + "wallpapers.json"), "UTF-8"));
        LinkedHashMap<String, List<String>> categories = new LinkedHashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String category = it.next();
            JSONArray names = json.getJSONArray(category);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) list.add(names.getString(i));
            categories.put(category, list);
        }
        return categories;
    }

    /**
     * Fetches the wallpaper list off the main thread. With apply, the wallpaper after the last one
     * applied (in list order, wrapping round) is downloaded and saved as the lock screen's.
     */
    public static void getWallpaperList(Context context, boolean apply) {
        new Thread(() -> {
            try {
                List<String> all = new ArrayList<>();
                // Categories are flattened in map order, so the cycle passes through each category
                // in turn.
                for (List<String> names : fetchWallpaperCategories(context).values()) all.addAll(names);
                // With no names, the stored last name is left untouched.
                if (!apply || all.isEmpty()) return;
                // A null or no-longer-listed name restarts the cycle at the first entry.
                String next = nextWallpaper(all, prefs(context).getString("last_wallpaper", null));
                // Uri.encode escapes spaces and slashes in the name, so it stays a single path
                // segment.
                byte[] image = download(getWallpaperServer(context) + "images/" + Uri.encode(next));
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                // An image that does not decode ends the run without advancing, so the next
                // screen-off tries the same name.
                if (bitmap == null) return;
                FullScreenViewActivity.saveToInternalSorage(context, bitmap);
                // Recorded only after the save, so a failed download or save retries the same
                // wallpaper next time.
                prefs(context).edit().putString("last_wallpaper", next).apply();
            } catch (Exception e) {
                // Every failure, whether network or JSON, is logged and dropped; the caller gets
                // no result.
                Log.w(TAG, "wallpaper list: " + e);
            }
        }).start();
    }

    /** The name after last, wrapping round; the first when last is not in the list. */
    static String nextWallpaper(List<String> names, String last) {
        // indexOf gives -1 for a missing or null name, which makes the index 0. With [a, b, c] and
        // last c, (2 + 1) % 3 = 0, giving a. Needs at least one name: with size 0, % throws
        // ArithmeticException, and getWallpaperList returns before calling this.
        return names.get((names.indexOf(last) + 1) % names.size());
    }

    static byte[] download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Waits at most 10 s to connect and 20 s between reads; either timeout surfaces as an
        // IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        // getInputStream throws for HTTP error statuses, so a 404 reaches the caller as an
        // exception, not as a page body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            // Runs after the stream is closed, whether reading succeeded or threw.
            connection.disconnect();
        }
    }
}
