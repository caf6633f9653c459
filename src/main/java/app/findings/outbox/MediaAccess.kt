package app.findings.outbox

/** Which kinds of file are set to be checked. */
data class MediaScanKinds(val photos: Boolean, val video: Boolean)

/** How much of the media library the app may read. */
enum class GrantLevel {
    NONE, FULL, SELECTED, UNREADABLE;

    fun hasAccess(): Boolean = this == FULL || this == SELECTED
}

/** Whether checking covers the whole library or only items chosen by hand. */
enum class LibraryScope { FULL_LIBRARY, SELECTED_ONLY }

/** The media access held now, and which kinds it lets the app read. */
data class Grants(val access: GrantLevel, val photos: Boolean, val videos: Boolean)

/** What the stored selection file holds. */
enum class SelectionState { PARSE, NOTHING_CHOSEN, UNAVAILABLE }

/** One stored item's verdict when the selection is pruned. */
enum class ItemAccess { READABLE, NOT_PERMITTED, DELETED, UNKNOWN }

/** The access that covers one item's kind. */
enum class MediaAccessLevel { FULL, PARTIAL, NONE }
