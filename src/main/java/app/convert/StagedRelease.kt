package app.convert

import app.findings.outbox.ModelCard
import java.io.File

/** A staged model release: its directory, its content-derived release id and its card. */
data class StagedRelease(val file: File, val releaseId: String, val card: ModelCard)
