/*
 * Stand-in for the image picker com.esafirm.imagepicker (not served): it hands the choice on to
 * the platform's picker (ACTION_GET_CONTENT for images, several allowed in multi mode) and turns
 * the URIs that picker returns into Images with readable file paths, copying content: URIs into
 * the app's cache directory.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    private static final int RC_IMAGE_PICKER = 4721;

    /** The application of the last picker started, to read what the platform's picker returns. */
    private static Context sAppContext;
    /** The most images the last picker started may return. */
    private static int sLimit = Integer.MAX_VALUE;

    private final Activity activity;
    private boolean multi;
    private int limit = Integer.MAX_VALUE;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public ImagePicker limit(int count) {
        limit = count;
        return this;
    }

    /** The platform's picker offers no camera of its own; accepted for the call's sake. */
    public ImagePicker showCamera(boolean show) {
        return this;
    }

    /** The platform's picker uses its own theme; accepted for the call's sake. */
    public ImagePicker theme(int themeId) {
        return this;
    }

    public void start() {
        sAppContext = activity.getApplicationContext();
        sLimit = multi ? Math.max(1, limit) : 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, sLimit > 1);
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    /** Whether this is the successful answer to a picker this class started. */
    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /**
     * The picked images, at most the limit asked for, in the order picked. A URI that can't be
     * read is left out. Null when there is no answer.
     */
    public static List<Image> getImages(Intent data) {
        if (data == null) {
            return null;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<Image> images = new ArrayList<>();
        for (int i = 0; i < uris.size() && images.size() < sLimit; i++) {
            String path = toFilePath(uris.get(i), i);
            if (path != null) {
                images.add(new Image(path));
            }
        }
        return images;
    }

    private static String toFilePath(Uri uri, int index) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        if (sAppContext == null) {
            return null;
        }
        ContentResolver resolver = sAppContext.getContentResolver();
        String extension = null;
        try {
            String type = resolver.getType(uri);
            extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        } catch (RuntimeException e) {
            // A provider that can't name the type still serves the bytes; the name just says jpg.
        }
        File folder = new File(sAppContext.getCacheDir(), "imagepicker");
        File file = new File(folder, "picked_" + System.currentTimeMillis() + "_" + index + "."
                + (extension != null ? extension : "jpg"));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            file.delete();
            return null;
        }
    }
}
