package app.convert

/** Builds the key that names one motion session: its epoch, collection and owner. */
object OwnerKeyBuilder {
    fun build(epoch: Int, collection: Int, owner: String): String = "$epoch:$collection:$owner"
}
