package com.cyvazo.sdk.common.utils.set

/**
 * A view over a set owned elsewhere (the logger's listeners): it reads and writes that set and
 * holds nothing of its own.
 */
internal class WeakReferenceWrapper<E>(private val set: MutableSet<E>) : MutableSet<E> by set
