package com.fentavio.storyly.storylylist

/** How a story group list splits into sections; None lays it out from the config alone. */
internal enum class ListSectionMode {
    None
}
