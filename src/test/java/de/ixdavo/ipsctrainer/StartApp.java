/*
 * Starts the activity from a launcher intent, lets the main looper run for 4 s, then prints every
 * visible text depth-first, using the hint in brackets for empty fields. The latest dialog follows
 * if it is showing. Finally the decor view is laid out at 1080×2200 and drawn into a PNG. There
 * are no assertions; the test fails only if something throws.
 */
package de.ixdavo.ipsctrainer;

import android.app.Dialog;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/** Start command: runs the app in Robolectric as a launcher would, prints the screen's texts and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("de.ixdavo.ipsctrainer", PatchedMainActivityV59.class.getName());
        PatchedMainActivityV59 app = Robolectric.buildActivity(PatchedMainActivityV59.class, launch).setup().get();
        // Four seconds of looper time run the work the app posts during start-up.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        View root = app.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) { System.out.println("--- Dialog"); print(dialog.getWindow().getDecorView()); }
        // An explicit measure and layout makes the screenshot 1080×2200 whatever size the view had
        // after setup.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        Bitmap shot = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory; if target/ does not exist,
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View v) {
        // An invisible or gone view ends the recursion, so none of its children are printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text wins; empty text falls back to the hint, and with neither nothing is printed.
            String s = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "[" + t.getHint() + "]" : "");
            if (!s.isEmpty()) System.out.println(s.replace('\n', ' '));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
