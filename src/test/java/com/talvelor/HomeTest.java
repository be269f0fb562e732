package com.talvelor;

import android.view.View;

import com.talvelor.activites.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeShowsTheSettingsRows() {
        Host.enableAccessibility();
        View root = Host.launchHome().getWindow().getDecorView();
        int[] rows = {R.id.rl_preview, R.id.toggle_enableLock, R.id.rl_securityOptions, R.id.rl_customizeLock,
                R.id.rl_changeWallpaper, R.id.rl_removeAds, R.id.rl_moreApps};
        for (int row : rows) assertEquals(View.VISIBLE, root.findViewById(row).getVisibility());
    }
}
