/*
 * Turns text into an IntArray of token ids in two phases. splitOnAddedTokens first cuts literal
 * added tokens out of the text, and each of those maps straight to its own id. Only the leftover
 * text goes through the normalizers, the model's tokenize and the vocab. Non-special added tokens
 * are split out before special ones, so special tokens are only searched for in text that no
 * non-special token claimed. The companion holds a byte-to-char table and a regex that splits text
 * into pieces.
 */
package app.dratavan

import app.convert.CharClassifier
import java.util.regex.Pattern

class BpeTokenizer(
    val addedTokens: List<AddedToken>,
    val normalizers: List<Normalizer>,
    val model: TokenModel,
    val vocab: Vocab,
    val decoder: TokenDecoder,
) {
    /**
     * Segments with id >= 0 are added tokens and skip normalization, while segments with id -1 are
     * plain text; normalizers run in list order and vocab.encode appends its ids into out.
     */
    fun encode(text: String): IntArray {
        val out = IntList()
        val unspecial = addedTokens.filter { !it.special }
        val special = addedTokens.filter { it.special }
        var segments = splitOnAddedTokens(text, unspecial)
        // The second pass runs only over plain-text segments, so a special token lying inside a
        // matched non-special token's content is never found.
        if (special.isNotEmpty()) {
            val withSpecial = ArrayList<Segment>()
            for (s in segments) {
                if (s.id >= 0) {
                    withSpecial.add(s)
                } else {
                    withSpecial.addAll(splitOnAddedTokens(s.text, special))
                }
            }
            segments = withSpecial
        }
        for (s in segments) {
            if (s.id >= 0) {
                out.add(s.id)
            } else {
                var text2 = s.text
                for (n in normalizers) text2 = n.normalize(text2)
                model.tokenize(text2).forEach { piece -> vocab.encode(piece, out) }
            }
        }
        // copyOf(out.size) returns exactly size ids from the list's buffer.
        return (out.data as IntArray).copyOf(out.size)
    }

    /**
     * Walks the text one char at a time and, at each position, takes the longest token whose
     * content starts there; unmatched runs become id -1 segments.
     */
    private fun splitOnAddedTokens(text: String, tokens: List<AddedToken>): List<Segment> {
        // Empty text still yields one plain segment, which encode then normalizes and tokenizes.
        if (tokens.isEmpty() || text.isEmpty()) return listOf(Segment(text, -1))
        val segments = ArrayList<Segment>()
        var start = 0
        var pos = 0
        while (pos < text.length) {
            var matched: AddedToken? = null
            for (t in tokens) {
                if (t.content.isEmpty()) continue
                if (text.startsWith(t.content, pos)) {
                    // The strict > keeps the earlier token in the list when two contents have the
                    // same length.
                    if (matched == null || t.content.length > matched.content.length) matched = t
                }
            }
            if (matched == null) {
                pos++
                continue
            }
            var matchEnd = pos + matched.content.length
            var from = pos
            // lstrip moves the cut back over whitespace but never past start, so for "a <x>" the
            // text segment becomes "a" and the space is dropped.
            if (matched.lstrip) {
                while (from > start && CharClassifier.isWhitespace(
                        text.codePointBefore(from),
                    )
                ) {
                    from -= Character.charCount(
                        text.codePointBefore(from),
                    )
                }
            }
            // rstrip consumes the whitespace after the match, so for "a <x>  b" the segments are
            // "a ", "<x>" and "b".
            if (matched.rstrip) {
                while (matchEnd < text.length && CharClassifier.isWhitespace(
                        text.codePointAt(matchEnd),
                    )
                ) {
                    matchEnd += Character.charCount(
                        text.codePointAt(
                            matchEnd,
                        ),
                    )
                }
            }
            // When lstrip has eaten everything since start, no empty text segment is added.
            if (from > start) segments.add(Segment(text.substring(start, from), -1))
            segments.add(Segment(matched.content, matched.id))
            start = matchEnd
            pos = start
        }
        if (start < text.length) segments.add(Segment(text.substring(start), -1))
        return segments
    }

    companion object {
        /**
         * Byte-encoding table: each of the 256 bytes maps to a unique code point.
         */
        @JvmField
        val BYTE_ENCODER: CharArray = run {
            // Bytes 33..126, 161..172 and 174..255 (188 values) map to the char with the same
            // number. The other 68 bytes get chars from 256 upward in ascending byte order, so
            // byte 0 maps to 256, byte 1 to 257 and byte 173 to 323.
            val inPool = BooleanArray(256)
            val pool = ArrayList<Int>(256)
            for (i in 33..126) pool.add(i)
            for (i in 161..172) pool.add(i)
            for (i in 174..255) pool.add(i)
            for (v in pool) inPool[v] = true
            val out = CharArray(256)
            for (i in pool.indices) out[pool[i]] = pool[i].toChar()
            var extra = 0
            for (b in 0..255) {
                if (!inPool[b]) {
                    out[b] = (256 + extra).toChar()
                    extra++
                }
            }
            out
        }

        /**
         * Alternatives, in order: contractions, letter runs, digit runs and runs of other
         * non-whitespace chars (each with an optional leading space), then whitespace runs. The
         * lookahead makes a whitespace run stop one char before a word, so "  hi" splits into " "
         * and " hi".
         */
        @JvmField
        val PATTERN: Pattern = Pattern.compile(
            "'s|'t|'re|'ve|'m|'ll|'d| ?\\p{L}+| ?\\p{N}+" +
                "| ?[^\\t\\n\\x0B\\f\\r \\x85\\xA0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\p{L}\\p{N}]+" +
                "|[\\t\\n\\x0B\\f\\r \\x85\\xA0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000]+" +
                "(?![^\\t\\n\\x0B\\f\\r \\x85\\xA0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000])" +
                "|[\\t\\n\\x0B\\f\\r \\x85\\xA0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000]+",
        )
    }
}
