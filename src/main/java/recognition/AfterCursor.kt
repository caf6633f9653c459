package recognition

/** Where a library page resumes: after the image with this date_modified (seconds) and _id. */
data class AfterCursor(val modified: Long, val id: Long)
