package H4

/** An encoded JPEG and its pixel size. */
class ScanCallback(val bytes: ByteArray, val width: Int, val height: Int)
