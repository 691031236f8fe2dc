/*
 * Builds an activity chosen by class name under Robolectric, with an AudioService handed to
 * Broadcasts.host both before and after setup. It then walks the decor view tree to print what is
 * visible and draws that tree into an ARGB bitmap written as a PNG.
 */
package com.mivorio.dev530485.app487404;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the launcher, or the screen named by -Dscreen, in Robolectric, prints the texts
 * that it shows and saves a picture of it as target/screen-NAME.png.
 * Run: mvn -B -q test -Dtest=StartApp [-Dscreen=About57280]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The property is appended to the package name, so -Dscreen=About57280 resolves to
        // com.mivorio.dev530485.app487404.About57280. A name with no such class fails at loadClass
        // with ClassNotFoundException.
        String screen = System.getProperty("screen", "MainActivity");
        Intent intent = new Intent().setClassName("com.mivorio.dev530485.app487404",
                "com.mivorio.dev530485.app487404." + screen);
        AudioService audio = Robolectric.setupService(AudioService.class);
        // The same service is passed to Broadcasts.host on both sides of setup(), so the
        // activity's create, start and resume run with it already hosted.
        Broadcasts.host(audio);
        // asSubclass throws ClassCastException when the named class is not an Activity. setup()
        // drives create, start and resume before get() returns the instance.
        Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Broadcasts.host(audio);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + " shows:");
        print(root);
        // A view that was never laid out reports width or height 0, and createBitmap rejects zero
        // sizes, so each side is raised to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // For PNG the quality argument is ignored because the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped with all its children. A TextView
     * with non-empty text prints that text; otherwise any view with a content description prints
     * it in brackets. Groups then recurse into their children in index order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
