package com.evmerex.tabaccomapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host, as on a phone: the real application runs its start-up and the
 * manifest's launcher activity starts. Writes a PNG of each screen it shows (and of the activity it hands on
 * to, such as the login flow) and prints where they are. Run by start.sh; holds no logic of the app.
 * The pom starts the stand-in server beside it and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The launcher activity is snapshotted, then only the first activity it starts; any later
     * hand-off is not followed.
     */
    @Test
    public void start() throws Exception {
        // Robolectric announces itself in the fingerprint, and the app then skips its start-up.
        ShadowBuild.setFingerprint("google/oriole/oriole:14/AP2A.240805.005/12025142:user/release-keys");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            start(next);
        }
    }

    private Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Work the activity posted during start-up runs before the snapshot, so dialogs shown from
        // it are captured.
        shadowOf(Looper.getMainLooper()).idle();
        String name = type.getSimpleName();
        snapshot(activity.getWindow().getDecorView(), name);
        // Only the most recent dialog is captured, and the isShowing check skips one already
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            snapshot(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        return activity;
    }

    private static void snapshot(View view, String name) throws Exception {
        // The width is fixed at 1080 and the height wraps the content up to 1920, so a short
        // screen gives a short image.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap throws on a zero height, which a view with no content measures to; the
        // width is always 1080.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there;
        // each run overwrites the same names.
        File file = new File("target/start-" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + name + ": " + file);
    }
}
