/*
 * Stand-in for UXCam (com.uxcam.UXCam, not served): a session-recording analytics service, so a
 * plain stand-in that records and sends nothing.
 */
package com.uxcam;

public class UXCam {

    private UXCam() {
    }

    public static void startWithKey(String appKey) {
    }
}
