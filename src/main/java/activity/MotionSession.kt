package activity

import app.convert.OwnerKeyBuilder

/** A running motion session: its owner-bound identity and the clock anchors taken at start. */
data class MotionSession(
    val owner: String,
    val epoch: Int,
    val collection: Int,
    val activeSinceMs: Long,
    val anchorWallMs: Long,
    val anchorMonoMs: Long,
) {
    fun key(): String = OwnerKeyBuilder.build(epoch, collection, owner)
}
