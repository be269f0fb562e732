package com.talvelor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talvelor.activites.HomeActivity;
import com.talvelor.services.MAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as its host would: HomeActivity from the launcher intent, the accessibility and
 * notification services connected, the lock screen turned on and Preview pressed. Writes PNGs of
 * the home screen and the lock screen to target/screens/. Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Host.enableAccessibility();
        HomeActivity home = Host.launchHome();
        MAccessibilityService service = Host.connectAccessibility();
        Host.connectNotificationListener();
        View homeRoot = home.getWindow().getDecorView();
        Host.click(homeRoot, R.id.toggle_enableLock);
        Host.runStartedMyService();
        Host.click(homeRoot, R.id.rl_preview);
        assertTrue("lock screen shows", Host.locked(service));
        File dir = new File("target/screens");
        dir.mkdirs();
        save(homeRoot, new File(dir, "home.png"));
        save(Host.lockScreen(service), new File(dir, "lockscreen.png"));
        System.out.println("Screens written to " + dir.getAbsolutePath());
    }

    static void save(View root, File file) throws Exception {
        Host.layout(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
