package com.cyvazo

import org.json.JSONObject

/**
 * Basic information about a single frame of a batch.
 *
 * @property fileName Name of the file holding the frame.
 * @property duration How long the frame is shown in the video.
 * @property generalTime Time at which the frame is shown in the video.
 */
class FrameInfo(val fileName: String, val duration: Long, val generalTime: Long, val orientation: Orientation) {

    /**
     * Names the file after the frame's number in the batch, so frame 7 becomes "7.jpg".
     */
    constructor(batchFrameNumber: Int, duration: Long, generalTime: Long, orientation: Orientation) : this("$batchFrameNumber.jpg", duration, generalTime, orientation)

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("fileName", fileName)
        jsonObject.put("duration", duration)
        jsonObject.put("generalTime", generalTime)
        // Stores the rotation value under "frameRotation", and fromJson maps it back through
        // Orientation.fromRotation.
        jsonObject.put("frameRotation", orientation.rotation)
        return jsonObject
    }

    companion object {

        /**
         * Expects the keys that toJson writes; a missing or mistyped key makes the JSONObject
         * getter throw.
         */
        fun fromJson(jsonObject: JSONObject): FrameInfo {
            return FrameInfo(
                    jsonObject.getString("fileName"),
                    jsonObject.getLong("duration"),
                    jsonObject.getLong("generalTime"),
                    Orientation.fromRotation(jsonObject.getInt("frameRotation"))
            )
        }
    }
}
