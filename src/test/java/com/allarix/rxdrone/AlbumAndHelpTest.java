/*
 * Robolectric tests of the home screen's album, how-to and help buttons. home sets up storage, no
 * Wi-Fi, and starts MainActivity. The album test saves files into the app's folders and the
 * phone's camera folder with set modification times and expects the album to list the app's files
 * newest first with thumbnails, then to show its empty view after they are deleted. The other two
 * check that how-to opens RxHelpDialog and help starts HelpActivity, each showing its text
 * resource.
 */
package com.allarix.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allarix.dialog.RxAlbumDialog;
import com.allarix.dialog.RxHelpDialog;
import com.fh.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The home screen's album, how-to and help controls. */
@RunWith(RobolectricTestRunner.class)
public class AlbumAndHelpTest {

    private MainActivity home() {
        Phone.storage();
        Phone.joinWifi(null, null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView albumList(Dialog album) {
        return (ListView) album.findViewById(R.id.album_list);
    }

    private static File save(File dir, String name, long time) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // Only .jpg files get real JPEG data; other files stay empty, yet every listed item is
        // expected to have a thumbnail drawable.
        if (name.endsWith(".jpg")) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        out.close();
        // Modification time sets the expected order; the files are saved 1000 ms apart.
        f.setLastModified(time);
        return f;
    }

    @Test
    public void albumListsSavedPhotosAndRecordingsAndNothingAfterDeletion() throws Exception {
        MainActivity activity = home();
        Context app = activity.getApplicationContext();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Base modification time; each following file is a second newer.
        long t = 1767268800000L;
        // Where the standard screen saves photos and recordings, and the HD screen photos and recordings.
        File[] saved = {
                save(new File(AppUtils.getAppStoragePath(app, "record", false)), "JPG_20260101_120000.jpg", t),
                save(camera, "REC_20260101_120100.avi", t + 1000),
                save(new File(AppUtils.getAppStoragePath(app, "photo", true)), "IMG_20260101_120200_000.jpg", t + 2000),
                save(new File(AppUtils.getAppStoragePath(app, "record", true)), "VID_20260101_120300.mp4", t + 3000),
        };
        // The phone's own camera photo is not the app's.
        save(camera, "IMG_PHONE.jpg", t + 4000);

        activity.findViewById(R.id.albumBtn).performClick();
        Dialog album = ShadowDialog.getLatestDialog();
        assertTrue(album instanceof RxAlbumDialog);
        assertTrue(album.isShowing());
        ListView list = albumList(album);
        ListAdapter adapter = list.getAdapter();
        // The count equals saved.length, so the camera folder's own photo is not listed.
        assertEquals(saved.length, adapter.getCount());
        for (int i = 0; i < saved.length; i++) {
            View item = adapter.getView(i, null, list);
            // newest first
            assertEquals(saved[saved.length - 1 - i].getName(),
                    ((TextView) item.findViewById(R.id.album_name)).getText().toString());
            assertNotNull(((ImageView) item.findViewById(R.id.album_thumb)).getDrawable());
        }
        assertEquals(View.GONE, album.findViewById(R.id.album_empty).getVisibility());

        album.findViewById(R.id.album_close).performClick();
        for (File f : saved) {
            assertTrue(f.delete());
        }
        // Lets the app notice the deletions before the album is opened again.
        Phone.idle(600);
        activity.findViewById(R.id.albumBtn).performClick();

        // The dialog from the first opening is shown again, so the screen reuses it and refreshes
        // its list.
        assertTrue(album.isShowing());
        assertEquals(0, albumList(album).getAdapter().getCount());
        assertEquals(View.VISIBLE, album.findViewById(R.id.album_empty).getVisibility());
    }

    @Test
    public void howToOpensTheInstructionsDialog() {
        MainActivity activity = home();
        activity.findViewById(R.id.how_to_btn).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RxHelpDialog);
        assertTrue(dialog.isShowing());
        TextView text = (TextView) dialog.findViewById(R.id.how_to_text);
        assertEquals(activity.getString(R.string.how_to_text), text.getText().toString());
    }

    @Test
    public void helpOpensTheHelpScreenWithItsText() {
        MainActivity activity = home();
        activity.findViewById(R.id.help).performClick();

        // Help starts an activity rather than a dialog; the captured intent is used to build that
        // activity and check its text.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        TextView text = (TextView) help.findViewById(R.id.help_text);
        assertEquals(help.getString(R.string.help_text), text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
    }
}
