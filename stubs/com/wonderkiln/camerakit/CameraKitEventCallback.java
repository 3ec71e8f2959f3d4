/*
 * Stand-in for CameraKit's CameraKitEventCallback (com.wonderkiln.camerakit, not served): the
 * answer to a capture request.
 */
package com.wonderkiln.camerakit;

public interface CameraKitEventCallback<T> {
    void callback(T event);
}
