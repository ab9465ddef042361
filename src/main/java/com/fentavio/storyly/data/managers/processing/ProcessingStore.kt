/*
 * Holds the latest processing result in a ValueHolder that starts out as null.
 */
package com.fentavio.storyly.data.managers.processing

import com.fentavio.storyly.util.ValueHolder

internal class ProcessingStore {
    var store = ValueHolder<ProcessingResult>(null)
}
