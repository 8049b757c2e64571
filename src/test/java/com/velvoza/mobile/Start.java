package com.velvoza.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.standin.VmsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start: the stand-in server on this machine (port 8081, the demo server's setting), the real
 * MainApplication, the launcher screen, and a PNG of it in target/start.png. Run by the README's
 * start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        VmsStandIn server = VmsStandIn.start(8081, "stubs/vms-data.xml", "mobile");
        try {
            // The host's part: Robolectric does not run FirebaseInitProvider as the platform would.
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
            ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
            // Advances the main looper's clock by five seconds and runs everything due by then, so
            // delayed posts finish before drawing.
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            View screen = activity.getWindow().getDecorView();
            // The qualifiers give a 360 by 640 dp screen at xhdpi, which is twice the dp. The
            // window is therefore laid out within 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws. PNG ignores the
            // quality value of 100.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
