/*
 * Opens PLYTVLinkActivity with a link and a title, then checks both texts and that the QR image
 * decodes back to the same link. The bitmap's ARGB pixels go through ZXing's luminance source and
 * hybrid binarizer into its QR reader.
 */
package io.fenteno.views

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.fenteno.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PLYTVLinkActivityTest {

    @Test
    fun showsTitleUrlAndAQrCodeOfTheUrl() {
        val url = "https://example.com/tv/link?code=42"
        val intent = PLYTVLinkActivity.newIntent(RuntimeEnvironment.getApplication(), url, "Link your TV")
        val activity = Robolectric.buildActivity(PLYTVLinkActivity::class.java, intent).setup().get()

        assertEquals("Link your TV", activity.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(url, activity.findViewById<TextView>(R.id.url).text.toString())

        // The cast needs the image view to hold a BitmapDrawable, otherwise the test fails here.
        val bitmap = (activity.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // The decoded text must equal the link exactly, so a QR code of anything else fails.
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}
