package io.fenteno.common

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object FontHelper {


    /**
     * Depth-first search of the assets tree for a file whose name before the first dot equals
     * fontName, e.g. "Lato-Bold" matches "fonts/Lato-Bold.ttf". Returns the path relative to the
     * assets root, or null.
     */
    private fun findFontInAssets(directory: String, fontName: String, context: Context): String? {


        /*
            List the current assets folder
         */
        val files = try {
            context.assets.list(directory)
        } catch (e: IOException) {
            // An unreadable folder is treated as empty
            arrayOf<String>()
        }
        // AssetManager.list can return null, which is handled the same as an empty folder.
        if ( files != null ) {
            /*
                For each file/folder found, check if the filename (removing the extension)
                matches the font name, else if it has no extension, treat it as a folder
                and call itself recursively.
            */
            for(file in files) {
                // Asset paths are relative, so at the root the file name is used without a leading
                // separator.
                val filePath : String = if (directory.isNotBlank()) directory + File.separator + file else file
                if ( file.split(".").getOrNull(0) == fontName ) {
                    return filePath
                } else if (!file.contains(".") ) {
                    val found = findFontInAssets(filePath,fontName,context)
                    // A sub folder result is returned only when the font was found there
                    if (found != null) {
                        return found
                    }
                }
            }
        }

        return null
    }


    /*
            Apply font depending on the ply_font name value. Try to find the font in :
            - res font folder
            - assets folder and its sub folders
         */
    internal suspend fun applyFont(fontName: String, context: Context): Typeface?
    {

        // Try to find Font from resources
        val packageName = context.packageManager.getPackageInfo(context.packageName, 0).packageName
        // getIdentifier returns 0 when no font resource has this name, which sends the lookup on
        // to the assets.
        val fontId = context.resources.getIdentifier(fontName, "font", packageName)
        if(fontId != 0) {
            try {
                // A resource that fails to load falls through to the assets search instead of
                // aborting.
                return ResourcesCompat.getFont(context, fontId)
            }catch (e: Throwable){}
        }


        // The recursive asset walk runs on Dispatchers.Default, not the caller's thread. Any
        // failure in the walk or in loading gives null.
        try {
            // Try to find Font from assets folder
            val fontFilename = withContext(Dispatchers.Default) {
                findFontInAssets("",fontName,context)
            }

            if(fontFilename != null) {
                try {
                    return Typeface.createFromAsset(context.assets, fontFilename)
                } catch (e: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }

        return null
    }

    /**
     * Numeric weights follow the 100 to 900 scale, with 400 regular and 700 bold. Names are case
     * sensitive, and any other value keeps the view's current typeface.
     */
    internal fun getTypeFace(weight: String, view: TextView): Typeface {
        when (weight) {
            "italic" -> return Typeface.create(view.typeface, 400, true)
            "regular" -> return Typeface.create(view.typeface, 400, false)
            "light" -> return Typeface.create(view.typeface, 300, false)
            "thin" -> return Typeface.create(view.typeface, 200, false)
            "ultralight" -> return Typeface.create(view.typeface, 100, false)
            "bold" -> return Typeface.create(view.typeface, 700, false)
            "semibold" -> return Typeface.create(view.typeface, 600, false)
            "heavy" -> return Typeface.create(view.typeface, 800, false)
            "black" -> return Typeface.create(view.typeface, 900, false)
            "medium" -> return Typeface.create(view.typeface, 500, false)
        }
        return view.typeface
    }

    /**
     * Only italic and bold are derived from the view's typeface. The other weights switch to
     * system sans-serif families, which replaces a custom font. Unknown names keep the current
     * typeface.
     */
    internal fun getTypeFaceBeforeAndroidP(weight: String, view: TextView): Typeface? {
        when (weight) {
            "italic" -> return Typeface.create(view.typeface, Typeface.ITALIC)
            "regular" -> return Typeface.create("sans-serif", Typeface.NORMAL)
            "light" -> return Typeface.create("sans-serif-light", Typeface.NORMAL)
            "thin" -> return Typeface.create("sans-serif-thin", Typeface.NORMAL)
            "ultralight" -> return Typeface.create("sans-serif-thin", Typeface.NORMAL)
            "bold" -> return Typeface.create(view.typeface, Typeface.BOLD)
            "semibold" -> return Typeface.create("sans-serif-medium", Typeface.BOLD)
            "heavy" -> return Typeface.create("sans-serif-black", Typeface.NORMAL)
            "black" -> return Typeface.create("sans-serif-black", Typeface.BOLD)
            "medium" -> return Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        return view.typeface
    }
}
