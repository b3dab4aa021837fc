/*
 * A single Robolectric test that boots the app the way a launcher would. It starts the API server,
 * finds the launcher activity through the package manager, builds it with setup, and lets
 * Host.settle finish the background work. It then prints the activities that were started and the
 * visible view tree, draws the decor view at 1080 by 1920 into a PNG using native graphics, and
 * stops the host. main runs the same test through JUnitCore.
 */
package com.renmenix.findery;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host here: the stand-in API server, the manifest's launcher activity
 * with the real FinderyApplication, then prints the screen's visible views and writes
 * target/screen.png. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.startServer();
        System.out.println("API server: " + Host.baseUrl);
        // The class comes from the launch intent, so the manifest decides which activity starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the first screen's views exist before
        // settling.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        Host.settle();
        Intent next;
        // Draining the queue prints each activity the app started exactly once.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started: " + next.getComponent().getShortClassName());
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Measured and laid out at exactly 1080 by 1920 pixels, so the drawing fills the bitmap of
        // the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        Host.stop();
    }

    private static void print(View v, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only positive ids are looked up by name, and NO_ID is -1.
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    public static void main(String[] args) {
        JUnitCore.main(Start.class.getName());
    }
}
