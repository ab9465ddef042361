/*
 * Applies AbstractTableDescriptor's inherited behaviour to TableRow views.
 */
package com.cyvazo.sdk.wireframe

import android.widget.TableRow

internal class TableRowDescriptor : AbstractTableDescriptor() {
    override val intendedClass = TableRow::class
}
