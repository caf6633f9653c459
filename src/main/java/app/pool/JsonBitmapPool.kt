/*
 * Serves two separate roles, chosen by the constructor and sharing the same four fields: a
 * size-bounded bitmap pool, or a pull-style JSON reader over a character stream. In pool mode,
 * source is the BundleDownloader backend, position is the byte limit and count is the pooled byte
 * total. There, put files bitmaps into byte-size buckets kept in recency order, and get trims
 * bytes over the limit before taking a bitmap. In reader mode, fill loads the char buffer, peek
 * classifies the next token, and readValue and skipValue recurse through nested values. Calling
 * one role's methods on an instance built for the other fails on a cast.
 */
package app.pool

import android.graphics.Bitmap
import android.util.SparseArray
import app.crossprocess.BundleDownloader
import app.dratavan.JsonToken
import bitmaps.BitmapSizes
import diagnostics.DiagnosticsStore
import java.io.InputStreamReader
import java.io.Serializable
import java.util.LinkedList

/**
 * Works either as a bitmap pool (size limit, current size, backend, tracker)
 * or as a streaming JSON reader (position, filled length, reader, buffer),
 * depending on the constructor used.
 */
class JsonBitmapPool : Pool {

    /**
     * In pool mode, the bytes currently counted as pooled; in reader mode, how many chars the last
     * fill put into holder, with 0 meaning end of input.
     */
    @JvmField var count = 0
    @JvmField val source: Any
    /**
     * In pool mode, the byte limit; in reader mode, the index of the next unread char in holder,
     * reset to 0 by every fill.
     */
    @JvmField var position = 0
    @JvmField val holder: Any

    /**
     * count and position both start at 0, so the first peekChar or nextChar triggers a fill before
     * anything is read.
     */
    constructor(reader: InputStreamReader) {
        source = reader
        holder = CharArray(65536)
    }

    /**
     * maxSize is checked against each bitmap's size in put and against the running total in
     * getDirtyOrNull.
     */
    constructor(maxSize: Int, tracker: PlatformHelper) {
        source = BundleDownloader(1)
        position = maxSize
        holder = tracker
    }

    @Synchronized
    override fun get(width: Int): Any {
        // A bitmap from the backend is reused as is; otherwise a new ALPHA_8 bitmap is made that
        // is one pixel wide and width pixels tall.
        val toReuse = getDirtyOrNull(width)
        val result: Bitmap

        if (toReuse != null) {
            result = toReuse
        } else {
            result = Bitmap.createBitmap(1, width, Bitmap.Config.ALPHA_8)
        }

        return result
    }

    override fun put(value: Any) {
        val bitmap = value as Bitmap
        val size = BitmapSizes.sizeInBytes(bitmap)
        // Bitmaps bigger than the limit are dropped without being counted; with a limit of 4096, a
        // 5000-byte bitmap returns here and count is unchanged.
        if (size > position) return

        val backend = source as BundleDownloader
        if (BundleDownloader.isReusable(bitmap)) {
            // The set add reports whether the bitmap is new, so only a first put of the same
            // object files it into a bucket.
            val added = synchronized(backend) {
                (backend.members as HashSet<Bitmap>).add(bitmap)
            }
            if (added) {
                val buckets = backend.buckets as DiagnosticsStore
                val key = BitmapSizes.sizeInBytes(bitmap)
                synchronized(buckets) {
                    // Buckets are keyed by byte size in a SparseArray; a missing key gets a fresh
                    // entry with an empty list and no neighbours.
                    var entry: LinkedEntry? = (buckets.entries as SparseArray<LinkedEntry>).get(key)
                    if (entry == null) {
                        val list = LinkedList<Bitmap>()
                        entry = LinkedEntry()
                        entry.prev = null
                        entry.key = key
                        entry.values = list
                        entry.next = null
                        (buckets.entries as SparseArray<LinkedEntry>).put(key, entry)
                    }
                    // A new bitmap joins the tail of its bucket's list, and the bucket is then
                    // made head of the recency list; if the list was empty, it becomes both head
                    // and tail.
                    entry.values.addLast(bitmap)
                    // move the bucket to the front of the recency list
                    if ((buckets.head as LinkedEntry?) !== entry) {
                        buckets.unlink(entry)
                        val head = buckets.head as LinkedEntry?
                        if (head == null) {
                            buckets.head = entry
                            buckets.tail = entry
                        } else {
                            entry.next = head
                            head.prev = entry
                            buckets.head = entry
                        }
                    }
                }
            }
        }
        // count grows by size for every bitmap not dropped above, including ones isReusable
        // rejects or the set already held; the pool's own lock guards it, separately from the
        // backend and bucket locks.
        synchronized(this) {
            count += size
        }
    }

    @Synchronized
    private fun getDirtyOrNull(capacity: Int): Bitmap? {
        synchronized(this) {
            // Pops until the total is back within the limit or pop yields null; with a limit of
            // 100 and count 160, popping bitmaps of 40 and 30 bytes stops at 90.
            while (count > position) {
                val removed: Bitmap = (source as BundleDownloader).pop() as Bitmap? ?: break

                count -= BitmapSizes.sizeInBytes(removed)
            }
        }
        // take may return null; a returned bitmap leaves the pool, so its bytes are subtracted
        // from the total.
        return (source as BundleDownloader).take(capacity)?.also {
            count -= BitmapSizes.sizeInBytes(it)
        }
    }

    fun beginArray() = expect(JsonToken.BEGIN_ARRAY)
    fun endArray() = expect(JsonToken.END_ARRAY)
    /**
     * Stops at a closing bracket or end of input, which ends the loops in readValue and skipValue.
     */
    fun hasNext(): Boolean {
        val t = peek()
        return t != JsonToken.END_OBJECT && t != JsonToken.END_ARRAY && t != JsonToken.END
    }

    /**
     * expect consumes the opening quote; chars are then read one at a time, across buffer refills,
     * until an unescaped quote, and end of input throws from nextChar.
     */
    fun nextString(): String {
        expect(JsonToken.STRING)
        val sb = StringBuilder()
        while (true) {
            val c = nextChar()
            if (c == '"') break
            if (c == '\\') {
                when (val e = nextChar()) {
                    '"' -> sb.append('"')
                    '\\' -> sb.append('\\')
                    '/' -> sb.append('/')
                    'b' -> sb.append('\b')
                    'f' -> sb.append('\u000C')
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    'u' -> {
                        // Builds one char from four hex digits, four bits per digit: the escape
                        // u00e9 yields 0x00E9. Surrogate pairs are not combined, so each escape
                        // appends exactly one char.
                        var code = 0
                        repeat(4) {
                            code = code shl 4
                            val h = nextChar()
                            val digit = when (h) {
                                in '0'..'9' -> h.code - '0'.code
                                in 'a'..'f' -> h.code - 'a'.code + 10
                                in 'A'..'F' -> h.code - 'A'.code + 10
                                else -> throw IllegalStateException("bad \\u escape")
                            }
                            code = code or digit
                        }
                        sb.append(code.toChar())
                    }
                    else -> throw IllegalStateException("bad escape \\$e")
                }
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Gathers digits, signs, dots and exponent letters without checking their order, so text such
     * as 1-2 is returned as is and fails only if later converted.
     */
    fun nextNumberText(): String {
        if (peek() != JsonToken.NUMBER) throw IllegalStateException("expected a number")
        val sb = StringBuilder()
        while (true) {
            val c = peekChar()
            if (c == null) break
            if (c in '0'..'9' || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') {
                sb.append(c)
                // position is advanced directly; peekChar refills the buffer once it runs out.
                position++
            } else break
        }
        return sb.toString()
    }

    /**
     * peek looks only at the first letter; expectLiteral then checks the whole word and throws on
     * any mismatch.
     */
    fun nextBoolean(): Boolean = when (peek()) {
        JsonToken.TRUE -> { expectLiteral("true"); true }
        JsonToken.FALSE -> { expectLiteral("false"); false }
        else -> throw IllegalStateException("expected a boolean")
    }

    fun nextNull() {
        if (peek() != JsonToken.NULL) throw IllegalStateException("expected null")
        expectLiteral("null")
    }

    /** Reads any JSON value into Map/List/String/Double/Boolean/null. */
    fun readValue(): Serializable? = when (peek()) {
        JsonToken.BEGIN_OBJECT -> {
            expect(JsonToken.BEGIN_OBJECT)
            val map = LinkedHashMap<String, Serializable?>()
            // Keys are read with nextString; a repeated key overwrites the earlier value in the
            // map.
            while (hasNext()) {
                val k = nextString()
                map[k] = readValue()
            }
            expect(JsonToken.END_OBJECT)
            map
        }
        JsonToken.BEGIN_ARRAY -> {
            beginArray()
            val list = ArrayList<Serializable?>()
            while (hasNext()) list.add(readValue())
            endArray()
            list
        }
        JsonToken.STRING -> nextString()
        // For example, the text -12.5e1 becomes -125.0.
        JsonToken.NUMBER -> nextNumberText().toDouble()
        JsonToken.TRUE, JsonToken.FALSE -> nextBoolean()
        JsonToken.NULL -> { nextNull(); null }
        else -> throw IllegalStateException("no value to read")
    }

    /**
     * Walks the same structure as readValue but keeps nothing, so one whole value, however deeply
     * nested, is passed over.
     */
    fun skipValue() {
        when (peek()) {
            JsonToken.BEGIN_OBJECT -> { expect(JsonToken.BEGIN_OBJECT); while (hasNext()) { nextString(); skipValue() }; expect(JsonToken.END_OBJECT) }
            JsonToken.BEGIN_ARRAY -> { beginArray(); while (hasNext()) skipValue(); endArray() }
            JsonToken.STRING -> nextString()
            JsonToken.NUMBER -> nextNumberText()
            JsonToken.TRUE, JsonToken.FALSE -> nextBoolean()
            JsonToken.NULL -> nextNull()
            else -> throw IllegalStateException("no value to skip")
        }
    }

    // ── tokenizer ──

    fun peek(): JsonToken {
        // Separators are consumed here as whitespace, so a comma or colon never becomes a token,
        // and their presence or placement is not checked.
        skipWhitespace()
        return when (peekChar()) {
            null -> JsonToken.END
            '{' -> JsonToken.BEGIN_OBJECT
            '}' -> JsonToken.END_OBJECT
            '[' -> JsonToken.BEGIN_ARRAY
            ']' -> JsonToken.END_ARRAY
            '"' -> JsonToken.STRING
            't' -> JsonToken.TRUE
            'f' -> JsonToken.FALSE
            'n' -> JsonToken.NULL
            in setOf('-') + ('0'..'9') -> JsonToken.NUMBER
            else -> throw IllegalStateException("unexpected character in JSON: ${peekChar()}")
        }
    }

    /**
     * Only single-char tokens are passed in, so position++ consumes exactly the bracket or opening
     * quote that peek saw.
     */
    fun expect(t: JsonToken) {
        val actual = peek()
        if (actual != t) throw IllegalStateException("expected $t, found $actual")
        position++
    }

    /**
     * Reads straight from the stream with no whitespace skipping, so the letters must be
     * contiguous.
     */
    fun expectLiteral(word: String) {
        for (ch in word) {
            val c = nextChar()
            if (c != ch) throw IllegalStateException("expected $word")
        }
    }

    // commas and colons are skipped like whitespace
    private fun skipWhitespace() {
        while (true) {
            val ch = peekChar() ?: return
            if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == ',' || ch == ':') position++ else return
        }
    }

    /**
     * Returns null only when a refill yields no chars, which peek reports as END.
     */
    private fun peekChar(): Char? {
        if (position >= count) {
            fill()
            if (count == 0) return null
        }
        return (holder as CharArray)[position]
    }

    fun nextChar(): Char {
        if (position >= count) {
            fill()
            // Unlike peekChar, running out here throws, because callers are in the middle of a
            // token.
            if (count == 0) throw IllegalStateException("unexpected end of JSON")
        }
        return (holder as CharArray)[position++]
    }

    private fun fill() {
        val buffer = holder as CharArray
        // read returns -1 at end of stream, and clamping it to 0 lets both char readers detect the
        // end; each fill overwrites the buffer from index 0.
        count = (source as InputStreamReader).read(buffer, 0, buffer.size)
        position = 0
        if (count <= 0) { count = 0 }
    }
}
