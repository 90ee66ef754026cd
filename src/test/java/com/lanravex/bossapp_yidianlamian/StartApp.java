/*
 * Launches the app from its launcher intent through HomeActivityTest.launch, then prints the
 * activity's class name and one indented line for each view in the window. It also renders the
 * decor view into target/start.png. It asserts nothing, so its output is a report for a person to
 * read.
 */
package com.lanravex.bossapp_yidianlamian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanravex.bossapp_yidianlamian.ui.activity.HomeActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as Android does, from the manifest's launcher intent, and tells what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = HomeActivityTest.launch().get();
        System.out.println("Launcher activity: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        describe(root, "");
        // setup() has already laid the window out, so the decor view has a real size;
        // Bitmap.createBitmap throws on a zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }

    private static void describe(View view, String indent) {
        // Views without an id return View.NO_ID, which is -1, so only positive ids are looked up
        // by resource entry name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String shown = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
        String url = view instanceof WebView ? " loading " + shadowOf((WebView) view).getLastLoadedUrl() : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + " " + shown + url);
        // A WebView is itself a ViewGroup, so the walk stops there and prints its last loaded URL
        // in place of its children.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
