package com.dortator.goodposts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jalrania.dortatorFramework.IntroActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on its host, Robolectric, as Android would: the API stand-in runs on this machine
 * and the app is pointed at it (AppTestBase), the manifest's providers are started, the launcher
 * activity is launched, and every activity that the app starts is launched in turn until the app
 * settles. Prints each activity with its visible texts, and saves the last screen as
 * target/start-screen.png. Run with: mvn -B -Pstart test
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), IntroActivity.class);
        Activity last = show(Robolectric.buildActivity(IntroActivity.class, launcher).setup().get());
        for (int quiet = 0; quiet < 30; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null) {
                quiet++;
            } else if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app().getPackageName())) {
                System.out.println("[start] the app asks for another app: " + next);
            } else {
                quiet = 0;
                last = show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            }
        }
        System.out.println("[start] settled at " + last.getClass().getSimpleName() + ": " + texts(last.getWindow().getDecorView()));

        View screen = last.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] last screen saved as " + png.getAbsolutePath());
    }

    private static Activity show(Activity activity) {
        System.out.println("[start] " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
        return activity;
    }
}
