/*
 * Robolectric tests of the customize screen reached from the home screen. Each test goes through
 * customize(), then taps rows and drives the dialogs and pickers they open. They check that picked
 * tile colours, the material colour switch, the profile name and picture, and the sound and
 * vibration switches are stored where PrefManager, Constants and MySettings read them. They also
 * check that the lock screen shown by MAccessibilityService shows the stored name and picture,
 * that the rating dialog stops asking once rated, and that reset-all restores the defaults.
 */
package com.talvelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talvelor.activites.CustomizeLockActivity;
import com.talvelor.background.PrefManager;
import com.talvelor.PrferenceActivities.SettingsPreference;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;
import com.talvelor.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets bitmaps really compress, decode and scale, which the profile picture
 * test measures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizeTest {
    private final android.app.Application app = Host.app();

    private CustomizeLockActivity customize() {
        // Enabling the service first keeps home from opening with its prompt to the accessibility
        // settings.
        Host.enableAccessibility();
        Activity home = Host.launchHome();
        Host.click(home.getWindow().getDecorView(), R.id.rl_customizeLock);
        // Builds and starts the activity home started from the customize row.
        return Host.next(home);
    }

    /** Picks the colour's chip in the open colour picker. */
    private static void pickColor(CustomizeLockActivity activity, String hex) {
        // The picker is found by its fragment tag, and its chips by a content description that
        // matches the hex text.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MaterialColorPickerDialog");
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        picker.requireDialog().getWindow().getDecorView().findViewsWithText(found, hex, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // With no matching chip, get(0) throws and the test fails there.
        found.get(0).performClick();
        // Runs the posted work so the pick is stored before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tileColoursAreStoredAndTheRatingAsksUntilRated() {
        CustomizeLockActivity activity = customize();
        View root = activity.getWindow().getDecorView();
        Host.click(root, R.id.rl_tileColor);
        pickColor(activity, "#F44336");
        // The first tile colour pick is stored as the default colour and brings up the rating
        // dialog.
        assertEquals(Color.parseColor("#F44336"), new PrefManager(app).getDefaultColor());
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Rating opens the app's store listing and then clears the flag that keeps the dialog
        // asking.
        assertEquals("market://details?id=com.talvelor", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(Constants.getRatingDailoge(app));

        Host.click(root, R.id.rl_tileColor);
        pickColor(activity, "#3F51B5");
        // The latest dialog is still the first one, so a second pick after rating shows no new
        // rating dialog.
        assertEquals(rating, ShadowAlertDialog.getLatestAlertDialog());

        Host.click(root, R.id.rl_torchTileColor);
        pickColor(activity, "#FF9800");
        Host.click(root, R.id.rl_wifiTileColor);
        pickColor(activity, "#009688");
        PrefManager prefs = new PrefManager(app);
        // The torch and Wi-Fi rows store their own colours, separately from the default colour.
        assertEquals(Color.parseColor("#FF9800"), prefs.getTorchDefaultColor());
        assertEquals(Color.parseColor("#009688"), prefs.getWifiDefaultColor());
    }

    @Test
    public void dataTileRowOpensTheSettingsScreenWhoseSwitchesAreTheSettings() {
        CustomizeLockActivity activity = customize();
        Host.click(activity.getWindow().getDecorView(), R.id.rl_dataTileColor);
        // The data tile row opens a preference screen rather than a colour picker.
        PreferenceActivity settings = Host.next(activity);
        assertTrue(settings instanceof SettingsPreference);
        ((SwitchPreference) settings.findPreference("sound")).setChecked(false);
        assertFalse(MySettings.getSound(app));
    }

    @Test
    public void materialColourToggleIsStoredAndColoursTheTiles() {
        CustomizeLockActivity activity = customize();
        // The wallpaper colour is set first so getTile_color has a known colour to return once
        // material colour is on.
        Constants.setWallpaperColor(app, Color.GREEN);
        Host.click(activity.getWindow().getDecorView(), R.id.toggle_use_material_color);
        assertTrue(Constants.isUseMaterialColor(app));
        assertEquals(Color.GREEN, new Utils(app).getTile_color());
    }

    @Test
    public void profileNameIsTrimmedAndShownOnTheLockScreen() {
        CustomizeLockActivity activity = customize();
        Host.click(activity.getWindow().getDecorView(), R.id.rl_changeProfileName);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With an empty field the dialog stays open and a toast asks for a name.
        dialog.findViewById(R.id.done_username).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Enter Name First", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.user_name_et)).setText(" Ann ");
        dialog.findViewById(R.id.done_username).performClick();
        assertEquals("Ann", Constants.getUserName(app));

        MAccessibilityService service = Host.connectAccessibility();
        // Showing the lock screen fills its name view from the stored name.
        service.showHideLockScreen(true);
        TextView shown = Host.lockScreen(service).findViewById(R.id.user_name);
        assertEquals("Ann", shown.getText().toString());
        Host.click(activity.getWindow().getDecorView(), R.id.rl_resetAll);
        // Showing again after reset-all fills the view once more, now with the default name
        // string.
        service.showHideLockScreen(true);
        assertEquals("the default name after reset all", app.getString(R.string.user_name_default), shown.getText().toString());
    }

    @Test
    public void profilePictureIsScaledCompressedAndStored() throws Exception {
        CustomizeLockActivity activity = customize();
        Host.click(activity.getWindow().getDecorView(), R.id.rl_changeProfilePic);
        File photo = new File(app.getCacheDir(), "photo.png");
        // A solid red photo lets the lock screen icon be checked by one pixel at the end.
        Bitmap big = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent result = Host.pickImage(activity, photo);
        File picked = new File(result.getData().getPath());
        Bitmap scaled = BitmapFactory.decodeFile(picked.getPath());
        // The 900 x 600 photo comes back as 300 x 200, scaled down with its 3:2 ratio kept.
        assertEquals(300, scaled.getWidth());
        assertEquals(200, scaled.getHeight());
        // The stored file is at most 1024 * 1024 = 1,048,576 bytes.
        assertTrue(picked.length() <= 1024 * 1024);
        // The path is stored off the main thread, so the test waits for it.
        Host.waitFor(() -> Constants.getUserImage(app) != null);
        assertEquals(picked.getPath(), Constants.getUserImage(app));

        MAccessibilityService service = Host.connectAccessibility();
        // Laid out at 480 x 800 so the profile icon has a size before the lock screen shows.
        ImageView icon = Host.layout(Host.lockScreen(service)).findViewById(R.id.profile_icon);
        service.showHideLockScreen(true);
        // Red has a green channel of 0, so a green value below 60 at (20, 20) means the picked
        // photo is shown rather than a default icon.
        Host.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && Color.green(((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(20, 20)) < 60);
    }

    @Test
    public void soundAndVibrationAreStoredAndResetAllRestoresTheDefaults() {
        CustomizeLockActivity activity = customize();
        View root = activity.getWindow().getDecorView();
        // Both switches start on, so one tap each turns them off.
        Host.click(root, R.id.toggle_unlockSound);
        Host.click(root, R.id.toggle_vibration);
        assertFalse(MySettings.getSound(app));
        assertFalse(MySettings.getVibrate(app));
        // These are written directly so reset-all has non-default values to undo.
        new PrefManager(app).setKeyDefaultColor(Color.RED);
        Constants.setUseMaterialColor(app, true);
        Constants.setUserName(app, "Ann");
        Constants.setUserImage(app, "/some/picture.jpg");

        Host.click(root, R.id.rl_resetAll);
        // Reset-all brings back the default colour, material colour off, an empty name, no image,
        // sound and vibration on, and shows a toast.
        assertEquals(Color.parseColor("#673ab7"), new PrefManager(app).getDefaultColor());
        assertFalse(Constants.isUseMaterialColor(app));
        assertEquals("", Constants.getUserName(app));
        assertNull(Constants.getUserImage(app));
        assertTrue(MySettings.getSound(app) && MySettings.getVibrate(app));
        assertNotNull(ShadowToast.getLatestToast());
    }
}
