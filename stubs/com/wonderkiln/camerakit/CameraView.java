/*
 * Stand-in for CameraKit's CameraView (com.wonderkiln.camerakit, not served). A camera is a
 * device, so this is a plain one: an empty frame that answers a picture request with a plain
 * black bitmap of its own size and records a video as a file holding only an MP4 header.
 */
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CameraView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int facing = CameraKit.Constants.FACING_BACK;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** There is no camera to open. */
    public void start() {
    }

    /** There is no camera to close. */
    public void stop() {
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /** Accepted; there is no camera to set up. */
    public void setMethod(int method) {
    }

    /** Accepted; there is no camera to set up. */
    public void setVideoQuality(int videoQuality) {
    }

    /** Answers on the main thread with a black bitmap the size of this view (at least 1x1). */
    public void captureImage(final CameraKitEventCallback<CameraKitImage> callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.callback(new CameraKitImage(bitmap));
                }
            }
        });
    }

    /** Records into the file: it gets an MP4 file-type header and nothing recorded. */
    public void captureVideo(File file) {
        if (file == null) {
            return;
        }
        byte[] brand = "ftypisom".getBytes(StandardCharsets.US_ASCII);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 16});
            out.write(brand);
            out.write(new byte[] {0, 0, 2, 0});
        } catch (IOException e) {
            // As a camera that fails to record: the file is left as far as it got.
        }
    }

    /** The recording's file is already complete. */
    public void stopVideo() {
    }
}
