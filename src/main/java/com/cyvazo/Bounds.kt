/*
 * Holds a rectangle's position and size as integers, scales it in place by separate horizontal and
 * vertical factors, and converts it to and from a JSON object with keys x, y, w and h. parse reads
 * exactly the keys that toJSONObject writes, and toString prints that JSON form. equals and
 * hashCode use all four fields.
 */
package com.cyvazo

import org.json.JSONException
import org.json.JSONObject

internal class Bounds(
    private var x: Int = 0,
    private var y: Int = 0,
    private var width: Int = 0,
    private var height: Int = 0
) {

    /**
     * Each product is truncated toward zero by toInt, so scaling x=15, width=15 by 0.5 gives 7 and
     * 7, and scaling back by 2 gives 14, not 15.
     */
    fun scale(mX: Double, mY: Double) {
        width = (width * mX).toInt()
        height = (height * mY).toInt()
        x = (x * mX).toInt()
        y = (y * mY).toInt()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Bounds) {
            return false
        }

        if (x != other.x) return false
        if (y != other.y) return false
        if (width != other.width) return false
        if (height != other.height) return false

        return true
    }

    /**
     * Fields are combined with multiplier 31 in the same order that equals compares them, so equal
     * bounds hash equally.
     */
    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        return result
    }

    override fun toString(): String {
        return toJSONObject().toString()
    }

    internal fun toJSONObject(): JSONObject {
        return JSONObject()
            .put("x", x)
            .put("y", y)
            .put("w", width)
            .put("h", height)
    }

    companion object {

        /**
         * Every key must be present and readable as an int, or getInt throws JSONException; no
         * defaults are filled in.
         */
        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): Bounds {
            return Bounds(
                jsonObject.getInt("x"),
                jsonObject.getInt("y"),
                jsonObject.getInt("w"),
                jsonObject.getInt("h")
            )
        }
    }
}
