package com.fentavio.storyly.data.managers.processing

/** The outcome of processing a list's data, as ProcessingStore holds it. */
internal class ProcessingResult
