/*
 * Carries one installed release's id, directory, model card, weights file and the weights' SHA-256
 * hash as a single value.
 */
package app.findings.outbox

import java.io.File

data class InstalledRelease(
    val id: String,
    val directory: File,
    val card: ModelCard,
    val weights: File,
    val weightsSha256: String,
)
