/*
 * Stand-in for CameraKit (com.wonderkiln.camerakit, not served): the constants the app uses. A
 * camera is a device, so the CameraKit stand-ins are plain ones that just let the app run.
 */
package com.wonderkiln.camerakit;

public class CameraKit {

    public static class Constants {
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;
    }
}
