/*
 * Launches MainActivity once and reports what it shows, with no assertions. The intent is built
 * first, then the activity is set up and the main looper drained, and only after that is the decor
 * view walked for visible texts and drawn into a PNG.
 */
package com.selbedor.voicestart_free;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: launches MainActivity with the launcher intent
 * (or the action given as -Dstart.action=...), runs the main looper, prints the window's title and
 * the texts it shows, and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The empty default selects the launcher intent. Any other value becomes the intent's
        // action, with no category added.
        String action = System.getProperty("start.action", "");
        Intent intent = action.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(action);
        intent.setClassName("com.selbedor.voicestart_free", MainActivity.class.getName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Advances the main looper's clock three seconds and runs tasks due in that span, so their
        // changes show up in the printout and the picture.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        MainActivity a = c.get();
        View root = a.getWindow().getDecorView();
        System.out.println("title: " + a.getTitle());
        print(root);
        // Takes the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The relative path resolves against the working directory, and the stream fails if the
        // target folder does not exist.
        File f = new File("target/start.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: " + f.getAbsolutePath());
    }

    private static void print(View v) {
        // A view that is gone or invisible, or has a hidden ancestor, is skipped along with its
        // whole subtree; empty texts are not printed.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
