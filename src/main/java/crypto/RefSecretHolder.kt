package crypto

import java.io.File

/** The file holding the wrapped reference secret, and the lock for reading or replacing it. */
class RefSecretHolder(val file: File) {
    val lock = Any()
}
