package com.cyvazo

/**
 * Takes an R out of each handler H.
 */
internal abstract class HandlerResultMapper<R, H> {
    abstract fun extract(handler: H): R

    fun extractAll(handlers: List<H>): List<R> = handlers.map { extract(it) }
}
