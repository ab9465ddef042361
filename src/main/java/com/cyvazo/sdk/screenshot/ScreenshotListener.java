/*
 * Callback contract for capture results: onViewCaptured receives an ordinary view with its
 * wireframe window and view records and its bitmap, while onSurfaceCaptured receives a SurfaceView
 * and its bitmap.
 */
package com.cyvazo.sdk.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;

import com.cyvazo.sdk.wireframe.model.Wireframe;

public interface ScreenshotListener {

    void onViewCaptured(
            View view,
            Wireframe.Frame.Scene.Window windowObject,
            Wireframe.Frame.Scene.Window.View viewObject,
            Bitmap bitmap
    );

    void onSurfaceCaptured(
            SurfaceView surfaceView,
            Bitmap bitmap
    );
}
