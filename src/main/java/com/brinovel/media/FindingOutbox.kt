package com.brinovel.media

/** The findings outbox's storage failures. */
object FindingOutbox {
    /** Stored findings exist but cannot be read; never to be taken as an empty outbox. */
    open class StorageUnavailable(message: String) : Exception(message)
}
