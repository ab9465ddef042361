/*
 * Shows a URL as a 500x500 QR code, together with the URL text and an optional title. newIntent
 * packs the two extras that onCreate reads. The bitmap is created in onCreate and recycled in
 * onDestroy.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.fenteno.databinding.PlyActivityTvLinkBinding
import io.fenteno.ext.PLYLogger

class PLYTVLinkActivity: FragmentActivity() {
    private val binding by lazy { PlyActivityTvLinkBinding.inflate(layoutInflater) }
    private lateinit var bitmap: Bitmap
    companion object {
        fun newIntent(context: Context, url: String, title: String?) : Intent {
            val intent = Intent(context, PLYTVLinkActivity::class.java)
            intent.putExtra("extra_url", url)
            intent.putExtra("extra_title", title)
            return intent
        }
    }

    private fun generateQRCode(text: String): Bitmap {
        val width: Int = 500
        val height: Int = 500
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val codeWriter = MultiFormatWriter()
        try {
            // If encoding throws, the error is logged and the bitmap is returned as created, so
            // the screen shows no code.
            val bitMatrix = codeWriter.encode(text, BarcodeFormat.QR_CODE, width, height)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // Set modules of the matrix become black pixels and unset ones white, one
                    // setPixel call per pixel.
                    bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
        } catch (e: Exception) {
            PLYLogger.e("Error generating QR Code ${e.message}", e)
        }
        return bitmap
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        // A missing URL extra is encoded as empty text, while the url label below receives null.
        val urlToQRCode = intent.extras?.getString("extra_url") ?: ""
        bitmap = generateQRCode(urlToQRCode)
        binding.qrCode.setImageBitmap(bitmap)
        binding.url.text = intent.extras?.getString("extra_url")
        binding.title.text = intent.extras?.getString("extra_title")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe to access because onCreate always assigns bitmap before the activity can be
        // destroyed.
        bitmap.recycle()
    }
}
