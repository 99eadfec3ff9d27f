package com.allarix.rxdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (not a test: the README's start command runs it).
 * Properties: ssid, gateway (the joined Wi-Fi network; ssid "none" for no network), actions (view id
 * names to click in turn; "back", "wait", "sdcard:0|1" also), standin=off (no drone stand-in).
 * After the start and after each action it prints the screen's visible texts and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private int shot;

    @Test
    public void start() throws Exception {
        if (!"off".equals(System.getProperty("standin"))) {
            standin.DroneStandIn.ensureStarted();
        }
        String ssid = System.getProperty("ssid", "wifi_camera_1234");
        Phone.joinWifi("none".equals(ssid) ? null : ssid, System.getProperty("gateway", "192.168.1.1"));
        Phone.storage();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle(3000);
        show(activity, "start");
        for (String action : System.getProperty("actions", "").split(",")) {
            action = action.trim();
            if (action.isEmpty()) {
                continue;
            }
            if (action.equals("back")) {
                activity.onBackPressed();
            } else if (action.startsWith("sdcard:")) {
                standin.StandardBoard.get().setSdcard(action.endsWith("1"));
            } else if (!action.equals("wait")) {
                View view = activity.getWindow().getDecorView().findViewById(
                        activity.getResources().getIdentifier(action, "id", activity.getPackageName()));
                if (view == null) {
                    System.out.println("app: no view " + action);
                    continue;
                }
                view.performClick();
            }
            Phone.idle(2000);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                Phone.idle(3000);
            } else if (activity.isFinishing()) {
                System.out.println("app: " + activity.getClass().getSimpleName() + " closed");
            }
            show(activity, action);
        }
    }

    private void show(Activity activity, String step) throws Exception {
        System.out.println("app: --- " + activity.getClass().getSimpleName() + " after " + step + " ---");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("app: toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screens", "target/screens"), (shot++) + "-" + step + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("app: picture " + png.getAbsolutePath());
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("app: text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("app: control: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
