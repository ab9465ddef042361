package io.fenteno.common

/**
 * Marks code that coverage reports leave out.
 */
@Retention(AnnotationRetention.BINARY)
annotation class ExcludeGenerated
