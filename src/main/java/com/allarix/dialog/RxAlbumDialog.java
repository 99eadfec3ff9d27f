/*
 * Lists the photo and video files of five storage folders in a full-screen dialog, newest first,
 * each row a thumbnail and the file name. researchData() clears the list and the thumbnail cache,
 * gathers matching files through addFiles, sorts them and notifies the adapter. The adapter builds
 * each thumbnail lazily through thumbnail(), which decodes a path once and keeps the result until
 * the next researchData(). The file list starts empty, so no row appears until researchData() has
 * run.
 */
package com.allarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allarix.rxdrone.R;
import com.fh.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The album: the photos and videos the two control screens saved on the phone, newest first, each
 * with a thumbnail and its name. researchData() reads the folders again.
 */
public class RxAlbumDialog extends Dialog {
    private static final String[] PHOTO_EXTS = {".jpg", ".jpeg", ".png"};
    private static final String[] VIDEO_EXTS = {".avi", ".mp4"};
    /**
     * Smallest edge a photo thumbnail keeps: the sample factor only doubles while both halved
     * sides stay at or above this value.
     */
    private static final int THUMB_SIZE = 96;

    private final List<File> mFiles = new ArrayList<>();
    /**
     * Keyed by absolute path; a null decode result is stored as well, so a file that fails to
     * decode is not decoded again each time its row is redrawn.
     */
    private final Map<String, Bitmap> mThumbnails = new HashMap<>();
    private final AlbumAdapter mAdapter = new AlbumAdapter();
    private final TextView mEmpty;

    public RxAlbumDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_album);
        // Makes the window fill the screen instead of taking the default dialog size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mEmpty = (TextView) findViewById(R.id.album_empty);
        ListView list = (ListView) findViewById(R.id.album_list);
        list.setAdapter(mAdapter);
        findViewById(R.id.album_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /** Reads the media folders again and shows what they hold now. */
    public void researchData() {
        // Both are cleared together so no cached thumbnail outlives a refresh; a photo rewritten
        // under the same path is decoded again.
        mFiles.clear();
        mThumbnails.clear();
        Context app = getContext().getApplicationContext();
        // Per camera: the standard screen's photos and the HD screen's recordings (MP4).
        addFiles(AppUtils.getAppStoragePath(app, "record", false), true, true);
        addFiles(AppUtils.getAppStoragePath(app, "record", true), true, true);
        // The standard screen's recordings (AVI).
        addFiles(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").getPath(), false, true);
        // Per camera: the HD screen's photos.
        addFiles(AppUtils.getAppStoragePath(app, "photo", false), true, false);
        addFiles(AppUtils.getAppStoragePath(app, "photo", true), true, false);
        // Newest first. The long difference is reduced to its sign instead of being cast to int,
        // which would wrap for times more than about 24.8 days (2^31 ms) apart. Equal times fall
        // back to the name, so the order stays the same between refreshes.
        Collections.sort(mFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long d = b.lastModified() - a.lastModified();
                return d > 0 ? 1 : d < 0 ? -1 : a.getName().compareTo(b.getName());
            }
        });
        // The empty label shows only when none of the five folders held a matching file.
        mEmpty.setVisibility(mFiles.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the regular files of dir whose extension matches an enabled kind. A null path, or a
     * missing or unreadable folder (listFiles returns null), adds nothing, and subfolders are not
     * searched.
     */
    private void addFiles(String dir, boolean photos, boolean videos) {
        if (dir == null) {
            return;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile() && ((photos && isPhoto(f)) || (videos && hasExt(f, VIDEO_EXTS)))) {
                mFiles.add(f);
            }
        }
    }

    private static boolean isPhoto(File f) {
        return hasExt(f, PHOTO_EXTS);
    }

    private static boolean hasExt(File f, String[] exts) {
        // A fixed locale keeps the match independent of the phone's language; with a Turkish
        // locale ".AVI" would lower-case to a dotless i and miss ".avi".
        String name = f.getName().toLowerCase(Locale.US);
        for (String ext : exts) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private Bitmap thumbnail(File f) {
        String path = f.getAbsolutePath();
        if (mThumbnails.containsKey(path)) {
            return mThumbnails.get(path);
        }
        Bitmap bmp;
        if (isPhoto(f)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first decode only reads the image size and allocates no pixels, so the sample
            // factor is chosen before the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int sample = 1;
            // For a 4000 x 3000 photo the sample goes 2, 4, 8, 16; at 32 the height would be
            // 3000/32 = 93 < 96, so it stops at 16 and decodes 250 x 187. If the size read fails,
            // outWidth is -1 and the sample stays 1.
            while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            bmp = BitmapFactory.decodeFile(path, opts);
        } else {
            // Videos get a frame from the platform thumbnail helper; it can return null, and the
            // adapter then shows a stock play icon.
            bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        mThumbnails.put(path, bmp);
        return bmp;
    }

    private class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public File getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the image and the name are set on every call and no earlier
            // file's data stays on a reused row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.album_item, parent, false);
            }
            File f = getItem(position);
            ImageView thumb = (ImageView) convertView.findViewById(R.id.album_thumb);
            Bitmap bmp = thumbnail(f);
            if (bmp != null) {
                thumb.setImageBitmap(bmp);
            } else {
                // A null thumbnail gets a stock icon chosen by file kind.
                thumb.setImageResource(isPhoto(f) ? android.R.drawable.ic_menu_gallery
                        : android.R.drawable.ic_media_play);
            }
            ((TextView) convertView.findViewById(R.id.album_name)).setText(f.getName());
            return convertView;
        }
    }
}
