package app.dratavan

/**
 * Unigram segmentation: a Viterbi search for the highest summed piece score. Runs of characters
 * the vocab lacks fuse into a single unknown id.
 */
class UnigramTokenizer(
    val vocab: HashMap<String, Int>,
    val scores: DoubleArray,
    val unkId: Int,
    val maxPieceLength: Int,
) : PieceTokenizer {
    // stand-in score for a single character the vocab lacks — below any real piece
    val unkScore: Double = scores.minOrNull()!! - 10.0

    override fun tokenizePiece(piece: String, out: IntList) {
        if (piece.isEmpty()) return
        val n = piece.length
        // best[k] holds the top score over the first k chars. prev[k] < 0 marks a position that
        // has not been reached yet.
        val best = DoubleArray(n + 1)
        val prev = IntArray(n + 1) { -1 }
        val prevId = IntArray(n + 1)
        var i = 0
        while (i < n) {
            val iscore = best[i]
            // Steps move by code point, so a surrogate pair is never split between pieces.
            val clen = Character.charCount(piece.codePointAt(i))
            var end = i
            var pieces = 0
            var coverUnk = false
            // maxPieceLength limits the number of code points in a piece, not chars.
            while (end < n && pieces < maxPieceLength) {
                end += Character.charCount(piece.codePointAt(end))
                pieces++
                val sid = vocab[piece.substring(i, end)] ?: continue
                val s = iscore + scores[sid]
                // On equal scores the first candidate stays, which is the one from the earliest
                // start.
                if (prev[end] < 0 || s > best[end]) {
                    best[end] = s
                    prev[end] = i
                    prevId[end] = sid
                }
                if (end - i == clen) coverUnk = true  // the single char is a vocab piece
            }
            // The unknown fallback always reaches the next code point boundary, so every boundary
            // has a path.
            if (!coverUnk) {
                val end = i + clen
                val s = iscore + unkScore
                if (prev[end] < 0 || s > best[end]) {
                    best[end] = s
                    prev[end] = i
                    prevId[end] = unkId
                }
            }
            i += clen
        }
        // backtrack; adjacent unknown segments fuse into one token
        var ids = IntArray(16)
        var n2 = 0
        var pendingUnk = false
        var pos = n
        while (pos > 0) {
            val p = prev[pos]
            if (p < 0) throw IllegalStateException("no path through the text")
            val id = prevId[pos]
            // Adjacent unknown segments emit a single unkId, so two unknown characters in a row
            // yield one token.
            if (id == unkId) {
                if (!pendingUnk) {
                    if (n2 == ids.size) ids = ids.copyOf(n2 * 2)
                    ids[n2++] = unkId
                }
                pendingUnk = true
            } else {
                if (n2 == ids.size) ids = ids.copyOf(n2 * 2)
                ids[n2++] = id
                pendingUnk = false
            }
            pos = p
        }
        for (k in n2 - 1 downTo 0) out.add(ids[k])
    }
}
