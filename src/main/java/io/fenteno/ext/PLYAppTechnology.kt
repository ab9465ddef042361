package io.fenteno.ext

/**
 * The technology the host app is written with, sent in the X-APP-TECHNOLOGY header.
 */
enum class PLYAppTechnology {
    NATIVE
}
