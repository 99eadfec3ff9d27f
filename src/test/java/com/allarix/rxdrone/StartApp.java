/*
 * Runs the app as a scripted session rather than as a check: it sets up the phone from system
 * properties, opens MainActivity, applies each comma-separated action and reports the top screen
 * after every step. Open screens sit on a stack of ActivityControllers with a parallel stack of
 * their orientations. A finished top screen is destroyed and the one below turned back and
 * resumed, and an activity started by an action is pushed as a new screen. act routes each action
 * to the top dialog, the screen, the sensor manager or the boards.
 */
package com.allarix.rxdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's start under Robolectric, its host here (not a test: the README's start command runs it).
 * Properties: ssid, gateway (the joined Wi-Fi network; ssid "none" for no network), scan (the
 * networks the phone's Wi-Fi scan finds, comma-separated), actions (view id
 * names to click in turn, in the dialog on top or the screen; also "back", "ok" for a dialog's
 * positive button, "item:N" to tap the Nth item of the list there, "wait" or "wait:seconds",
 * "sdcard:0|1", "board:PULL_APP_PHOTO|PULL_APP_VIDEO" (the HD board's buttons), "tilt:x:y:z" for the accelerometer in m/s²), standin=off
 * (no drone stand-in).
 * After the start and after each action it prints the visible texts and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The top of the stack is the screen that actions go to; pushed in open and popped when it
     * finishes.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Kept in step with screens, one entry per screen, so the screen below can be turned back when
     * the top one is popped.
     */
    private final Deque<Boolean> landscapes = new ArrayDeque<>();
    private int shot;

    @Test
    public void start() throws Exception {
        // DroneStandIn is started unless the standin property is "off".
        if (!"off".equals(System.getProperty("standin"))) {
            standin.DroneStandIn.ensureStarted();
        }
        String ssid = System.getProperty("ssid", "wifi_camera_1234");
        // ssid "none" joins no network; the gateway defaults to 192.168.1.1.
        Phone.joinWifi("none".equals(ssid) ? null : ssid, System.getProperty("gateway", "192.168.1.1"));
        if (System.getProperty("scan") != null) {
            Phone.scanned(System.getProperty("scan").split(","));
        }
        Phone.storage();
        Phone.sounds();
        open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Phone.idle(3000);
        show("start");
        // An empty or missing actions property gives one empty entry, which the isEmpty check
        // skips.
        for (String action : System.getProperty("actions", "").split(",")) {
            action = action.trim();
            if (!action.isEmpty()) {
                act(action);
                // A finished top screen is popped only while another lies below it; the last
                // screen stays even if it is finishing.
                if (top().isFinishing() && screens.size() > 1) {
                    screens.pop().pause().stop().destroy();
                    landscapes.pop();
                    // The screen below gets its own orientation back before it restarts and
                    // resumes.
                    turn(landscapes.peek());
                    screens.peek().restart().resume().windowFocusChanged(true);
                }
                // Idle time per action is 500 ms for back, N seconds for wait:N, and 2 s for
                // anything else, including a plain wait.
                Phone.idle(action.equals("back") ? 500 : action.startsWith("wait:")
                        ? 1000 * Long.parseLong(action.substring(5)) : 2000);
                // An activity started by the action is opened on top after the current screen is
                // paused and stopped; an intent without a component is ignored.
                Intent next = shadowOf(top()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    screens.peek().pause().stop();
                    open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                    Phone.idle(3000);
                }
                show(action);
            }
        }
    }

    /** Starts a screen as the phone would: turned as its manifest says, with an accelerometer. */
    private void open(Class<? extends Activity> screen, Intent intent) throws Exception {
        // Orientation comes from the screen's manifest entry; only SCREEN_ORIENTATION_LANDSCAPE
        // counts as landscape.
        boolean landscape = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Turned before create, so the screen's resources load with the matching orientation
        // qualifier.
        turn(landscape);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        // The accelerometer is added after create but before start and resume, so a screen looking
        // it up from onStart or onResume finds it.
        shadowOf(sensors(controller.get())).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        screens.push(controller);
        landscapes.push(landscape);
    }

    private static void turn(boolean landscape) {
        // "+land" or "+port" overrides only the orientation in the current qualifiers; the display
        // rotation is set to 90 or 0 degrees to match.
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(landscape ? Surface.ROTATION_90 : Surface.ROTATION_0);
    }

    private static SensorManager sensors(Activity activity) {
        return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    private Activity top() {
        return screens.peek().get();
    }

    /** The dialog showing over the screen on top, or null. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing is checked too.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        // Unwraps context wrappers, such as a dialog's themed context, until the owning Activity
        // or a non-wrapper is reached.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Only a dialog belonging to the top screen counts, so one left over a screen lower in the
        // stack is ignored.
        return context == top() ? dialog : null;
    }

    private void act(String action) {
        Dialog dialog = dialog();
        boolean dialogShown = dialog != null;
        // back closes the dialog when one is showing and otherwise goes to the screen's
        // onBackPressed.
        if (action.equals("back")) {
            if (dialogShown) {
                dialog.dismiss();
            } else {
                top().onBackPressed();
            }
        } else if (action.equals("ok")) {
            // ok does nothing unless an AlertDialog is showing.
            if (dialogShown && dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        } else if (action.startsWith("item:")) {
            View root = dialogShown ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
            AdapterView<?> list = list(root);
            int n = Integer.parseInt(action.substring(5));
            // An index past the end, a missing list or a missing adapter is only printed, not
            // thrown.
            if (list == null || list.getAdapter() == null || n >= list.getAdapter().getCount()) {
                System.out.println("app: no " + action);
            } else {
                // The item view is built fresh from the adapter, with no view to reuse, and
                // clicked with its position and id.
                list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
            }
        } else if (action.startsWith("tilt:")) {
            // tilt:x:y:z splits into four parts; parts 1 to 3 become the x, y and z values sent to
            // the top screen's accelerometer listeners.
            String[] g = action.split(":");
            SensorManager manager = sensors(top());
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {
                            Float.parseFloat(g[1]), Float.parseFloat(g[2]), Float.parseFloat(g[3])}).build());
        } else if (action.startsWith("board:")) {
            standin.HdBoard.get().press(action.substring(6));
        } else if (action.startsWith("sdcard:")) {
            // A value ending in 1 turns the SD card on; sdcard:0 or anything else turns it off.
            standin.StandardBoard.get().setSdcard(action.endsWith("1"));
        } else if (!action.startsWith("wait")) {
            // getIdentifier returns 0 for an unknown name, so no view is found and the miss is
            // printed.
            int id = top().getResources().getIdentifier(action, "id", top().getPackageName());
            // A view in the showing dialog is preferred over one with the same id on the screen.
            View view = dialogShown ? dialog.findViewById(id) : null;
            if (view == null) {
                view = top().findViewById(id);
            }
            if (view == null) {
                System.out.println("app: no view " + action);
            } else {
                view.performClick();
            }
        }
    }

    /** The first list under view, or null. */
    private static AdapterView<?> list(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        // Searches depth-first in child order, so the first AdapterView found wins; a leaf view
        // that isn't a list gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private void show(String step) throws Exception {
        Activity activity = top();
        System.out.println("app: --- " + activity.getClass().getSimpleName() + " after " + step + " ---");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // At least 1 by 1, since createBitmap rejects a zero size when the decor view isn't laid
        // out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("app: dialog:");
            View window = dialog.getWindow().getDecorView();
            printTexts(window);
            // Centres the dialog on the screen image: a 1080 by 1920 screen and an 800 by 600
            // dialog give an offset of 140, 660.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("app: toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Resetting the toasts means the next step reports only toasts shown after this one.
        ShadowToast.reset();
        // Files are named counter, dash, step, so the first is 0-start.png; the folder comes from
        // the screens property, default target/screens.
        File png = new File(System.getProperty("screens", "target/screens"), (shot++) + "-" + step + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("app: picture " + png.getAbsolutePath());
    }

    private void printTexts(View view) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view with empty text falls through to its content description, if it has one.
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
