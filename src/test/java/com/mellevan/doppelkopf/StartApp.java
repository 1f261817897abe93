/*
 * Starts the app the way the launcher does and prints its main menu as a quick report. The
 * activity class is taken from the package's launch intent instead of being named. After the
 * looper is idle, the test prints the four menu buttons and the resource name of the sound icon.
 * It then draws the window into a PNG file.
 */
package com.mellevan.doppelkopf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: sends the launcher intent to the app, as Android does, prints the main
 * menu and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(MyApp.APP_PACKAGE);
        // The class comes from the launch intent's component, so the test follows whatever
        // activity the manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("App: " + main.getApplication().getClass().getSimpleName() + ", screen: " + launcher.getSimpleName());
        for (int id : new int[] {R.id.playComputer, R.id.playOnline, R.id.infosAndStats, R.id.preferences}) {
            System.out.println("Button: " + ((Button) main.findViewById(id)).getText());
        }
        ImageView sound = main.findViewById(R.id.sound_onOff);
        // Gets the resource id the icon drawable was loaded from; its entry name shows which sound
        // state is displayed.
        int icon = shadowOf(sound.getDrawable()).getCreatedFromResId();
        System.out.println("Sound: " + main.getResources().getResourceEntryName(icon));

        View root = main.getWindow().getDecorView();
        // Sized from the laid-out decor view; NATIVE graphics mode is what lets draw() produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder can be set with the screenshot.dir system property and falls back to target.
        File png = new File(System.getProperty("screenshot.dir", "target"), "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png);
    }
}
