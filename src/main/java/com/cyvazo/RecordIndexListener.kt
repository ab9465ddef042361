package com.cyvazo

/**
 * Callback that receives a new record index when it changes.
 */
interface RecordIndexListener {

    fun onIndexChanged(index: Int)

}
