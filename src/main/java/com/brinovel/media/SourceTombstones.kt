package com.brinovel.media

/** The queued source deletions' storage failures. */
object SourceTombstones {
    /** The deletion queue exists but cannot be read; never to be taken as an empty queue. */
    class StorageUnavailable(message: String) : FindingOutbox.StorageUnavailable(message)
}
