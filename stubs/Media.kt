/*
 * Stand-in for the media the real services make: the AI image service's pictures (solid-colour PNGs,
 * colour from a hash of the prompt, size from the ratio), the speech service's audio (a short
 * 16 kHz mono 16-bit PCM tone), the QR codes (solid squares) and the APK behind the version check
 * (a small file of bytes). Not the real services. Also reads a WAV's length for the transcript.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

internal object Media {
    /** An RGB PNG of one colour. */
    fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + w * 3)   // filter byte 0, then RGB triples
        for (x in 0 until w) {
            row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte()
        }
        val z = ByteArrayOutputStream()
        DeflaterOutputStream(z).use { d -> repeat(h) { d.write(row) } }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk(out, "IDAT", z.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val t = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply { update(t); update(data) }
        out.write(ByteBuffer.allocate(4).putInt(data.size).array()); out.write(t); out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }

    /** A mid-tone colour from the SHA-256 of [seed]. */
    fun colour(seed: String): Int {
        val d = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
        fun c(i: Int) = 40 + (d[i].toInt() and 0xFF) * 180 / 255
        return (c(0) shl 16) or (c(1) shl 8) or c(2)
    }

    /** Pixel size for "w:h": the longer edge is 512. Null when the ratio is not two small positive numbers. */
    fun size(ratio: String): Pair<Int, Int>? {
        val m = Regex("(\\d{1,2}):(\\d{1,2})").matchEntire(ratio.trim()) ?: return null
        val a = m.groupValues[1].toInt(); val b = m.groupValues[2].toInt()
        if (a == 0 || b == 0) return null
        return if (a >= b) 512 to maxOf(1, 512 * b / a) else maxOf(1, 512 * a / b) to 512
    }

    /** [ms] of a sine tone at [hz], 16 kHz mono 16-bit little-endian PCM, with 20 ms fades. */
    fun tone(ms: Int, hz: Double, rate: Int = 16_000): ByteArray {
        val n = rate * ms / 1000
        val buf = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        val fade = rate * 0.02
        for (i in 0 until n) {
            val env = min(1.0, min(i, n - 1 - i) / fade)
            buf.putShort((sin(2 * PI * hz * i / rate) * 6000 * env).toInt().toShort())
        }
        return buf.array()
    }

    /** Length in seconds of a WAV (read from its fmt and data chunks), or of raw 16-bit mono PCM at [rate]. */
    fun seconds(b: ByteArray, rate: Int): Double {
        fun le(p: Int, n: Int) = (0 until n).fold(0L) { acc, i -> acc or ((b[p + i].toLong() and 0xFF) shl (8 * i)) }
        if (b.size >= 12 && String(b, 0, 4, Charsets.US_ASCII) == "RIFF" && String(b, 8, 4, Charsets.US_ASCII) == "WAVE") {
            var p = 12; var ch = 1L; var sr = rate.toLong(); var bits = 16L
            while (p + 8 <= b.size) {
                val id = String(b, p, 4, Charsets.US_ASCII); val len = le(p + 4, 4)
                if (id == "fmt " && p + 24 <= b.size) { ch = le(p + 10, 2); sr = le(p + 12, 4); bits = le(p + 22, 2) }
                if (id == "data") {
                    val n = min(len, (b.size - p - 8).toLong())
                    return n.toDouble() / maxOf(1L, sr * ch * bits / 8)
                }
                if (len > b.size) break
                p += 8 + len.toInt() + (len and 1).toInt()
            }
        }
        return b.size.toDouble() / maxOf(1, rate * 2)
    }

    /** The APK behind the version check: a fixed-size file of bytes derived from the version name. */
    fun apk(versionName: String, size: Int = 48 * 1024): ByteArray {
        val seed = versionName.hashCode()
        val head = byteArrayOf(0x50, 0x4B, 0x03, 0x04)   // "PK\3\4", like a zip
        return ByteArray(size) { i -> if (i < 4) head[i] else ((i * 31 + seed) and 0xFF).toByte() }
    }
}
