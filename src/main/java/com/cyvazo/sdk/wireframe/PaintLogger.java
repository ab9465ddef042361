/*
 * Appends PaintUtils' description of the paint and then the given character to the caller's
 * builder, which it mutates, and then logs the whole buffer at debug level under the tag.
 */
package com.cyvazo.sdk.wireframe;

import android.graphics.Paint;
import android.util.Log;

public final class PaintLogger {

    public static void logPaint(Paint paint, StringBuilder stringBuilder, char startChar, String tag) {
        stringBuilder.append(PaintUtils.describePaint(paint));
        stringBuilder.append(startChar);
        Log.d(tag, stringBuilder.toString());
    }
}
