/*
 * Part of the backend stand-in (Backend.kt): the stateless encoders and parsers it uses — multipart form data,
 * a zip of Markdown files, a message PDF (PDFBox), a generated PNG and a tone WAV. Not the real service.
 */
package stubs

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.*
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.*

internal object BackendMedia {
    /** The whole body, or null when it is longer than [cap] (the rest is still read, so the reply reaches the client). */
    fun read(input: InputStream, cap: Int): ByteArray? {
        val out = ByteArrayOutputStream(); val buf = ByteArray(65536); var total = 0L
        while (true) { val n = input.read(buf); if (n < 0) break; total += n; if (total <= cap) out.write(buf, 0, n) }
        return if (total > cap) null else out.toByteArray()
    }

    /** The part named "file" of a multipart/form-data [body]: file name, mime, bytes; null if there is none. */
    fun filePart(contentType: String, body: ByteArray): Triple<String, String, ByteArray>? {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return null
        val data = "\r\n".toByteArray() + body
        val delim = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(data, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) return null
            val headEnd = indexOf(data, "\r\n\r\n".toByteArray(), start).takeIf { it >= 0 } ?: return null
            val next = indexOf(data, delim, headEnd + 4).takeIf { it >= 0 } ?: return null
            val headers = String(data, start, headEnd - start, Charsets.UTF_8).lines()
            val disposition = headers.firstOrNull { it.startsWith("content-disposition", true) }.orEmpty()
            if (Regex("(?:^|;)\\s*name=\"?file\"?(?:;|$)").containsMatchIn(disposition.substringAfter(':'))) {
                val name = Regex("filename\\*=UTF-8''([^;\\s]+)", RegexOption.IGNORE_CASE).find(disposition)
                    ?.let { URLDecoder.decode(it.groupValues[1].replace("+", "%2B"), "UTF-8") }
                    ?: Regex("filename=\"((?:[^\"\\\\]|\\\\.)*)\"").find(disposition)?.groupValues?.get(1) // OkHttp writes %22 for "
                        ?.replace("%22", "\"")?.replace("%0A", "\n")?.replace("%0D", "\r")?.replace(Regex("\\\\(.)"), "$1")
                val mime = headers.firstOrNull { it.startsWith("content-type", true) }?.substringAfter(':')?.trim()
                return Triple(name?.ifBlank { null } ?: "attachment", mime?.ifBlank { null } ?: "application/octet-stream",
                    data.copyOfRange(headEnd + 4, next))
            }
            pos = next
        }
        return null
    }
    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    /** A zip holding one UTF-8 file per (name, text). */
    fun zip(files: List<Pair<String, String>>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes, Charsets.UTF_8).use { zip ->
            for ((name, text) in files) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
    }.toByteArray()

    /** Fonts for a PDF: TTFs found on the machine (Latin first, then CJK fallbacks), else Helvetica; '?' for the rest. */
    private class Fonts(val doc: PDDocument) {
        private val pending = (listOf("dejavu/DejaVuSans.ttf", "liberation/LiberationSans-Regular.ttf", "droid/DroidSansFallbackFull.ttf")
            .map { File("/usr/share/fonts/truetype/$it") } + File("/usr/share/fonts").walkTopDown()
            .filter { it.isFile && it.name.endsWith(".ttf", true) && Regex("(?i)cjk|fallback|wqy|uming|ukai|hei|song").containsMatchIn(it.name) }
            .sortedBy { it.path } + listOf("/Library/Fonts/Arial Unicode.ttf", "C:/Windows/Fonts/arial.ttf", "C:/Windows/Fonts/simhei.ttf").map(::File))
            .filter { it.isFile }.distinct().iterator()
        private val loaded = mutableListOf<PDFont>()
        private val cache = HashMap<Int, Pair<PDFont, String>>()
        private fun fits(f: PDFont, s: String) = runCatching { f.encode(s) }.isSuccess
        /** The font and text to draw code point [cp] with; fonts are loaded only when an earlier one lacks the glyph. */
        fun glyph(cp: Int): Pair<PDFont, String> = cache.getOrPut(cp) {
            val s = String(Character.toChars(cp))
            loaded.firstOrNull { fits(it, s) }?.let { return@getOrPut it to s }
            while (pending.hasNext()) {
                val f = runCatching { PDType0Font.load(doc, pending.next()) }.getOrNull() ?: continue
                loaded += f; if (fits(f, s)) return@getOrPut f to s
            }
            if (loaded.isEmpty()) loaded += PDType1Font(Standard14Fonts.FontName.HELVETICA)
            loaded[0] to "?"
        }
    }

    /** An A4 PDF: [title], a small [meta] line, then [body]; lines wrap by character, pages follow as needed. */
    fun pdf(title: String, meta: String, body: String): ByteArray = PDDocument().use { doc ->
        val fonts = Fonts(doc); val margin = 50f; val width = PDRectangle.A4.width - 2 * margin
        var stream: PDPageContentStream? = null; var y = 0f
        fun line(runs: List<Pair<PDFont, StringBuilder>>, size: Float) {
            if (stream == null || y < margin + size) {
                stream?.close()
                stream = PDPageContentStream(doc, PDPage(PDRectangle.A4).also(doc::addPage)); y = PDRectangle.A4.height - margin
            }
            val cs = stream!!
            if (runs.isNotEmpty()) {
                cs.beginText(); cs.newLineAtOffset(margin, y - size)
                for ((f, s) in runs) { cs.setFont(f, size); cs.showText(s.toString()) }
                cs.endText()
            }
            y -= size * 1.5f
        }
        fun paragraph(text: String, size: Float) = text.split('\n').forEach { raw ->
            val runs = mutableListOf<Pair<PDFont, StringBuilder>>(); var used = 0f
            for (cp in raw.codePoints().toArray()) {
                val (f, s) = fonts.glyph(if (Character.isISOControl(cp)) ' '.code else cp)
                val w = f.getStringWidth(s) / 1000f * size
                if (used + w > width && used > 0) { line(runs.toList(), size); runs.clear(); used = 0f }
                if (runs.lastOrNull()?.first === f) runs.last().second.append(s) else runs += f to StringBuilder(s)
                used += w
            }
            line(runs, size)
        }
        paragraph(title, 16f); paragraph(meta, 9f); line(emptyList(), 6f); paragraph(body, 11f)
        stream?.close()
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    /** A PNG whose size (256..448 px a side), colours and circles follow the prompt. */
    fun png(prompt: String): ByteArray {
        val h = prompt.hashCode(); val w = 256 + (h and 3) * 64; val ht = 256 + ((h ushr 2) and 3) * 64
        val img = BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = GradientPaint(0f, 0f, Color(h and 0xFFFFFF), w.toFloat(), ht.toFloat(), Color(prompt.reversed().hashCode() xor 0x5bd1e995 and 0xFFFFFF))
        g.fillRect(0, 0, w, ht)
        prompt.codePoints().limit(40).toArray().forEachIndexed { i, cp ->
            val r = 8 + (cp + i) % 40
            g.color = Color((cp * 2654435761L).toInt() and 0xFFFFFF or (0x90 shl 24), true)
            g.fillOval((cp * 37 + i * 53) % w - r, (cp * 91 + i * 29) % ht - r, 2 * r, 2 * r)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** A mono 16 kHz 16-bit WAV: a quiet 440 Hz tone, 60 ms per character of [text]. */
    fun wav(text: String): ByteArray {
        val rate = 16_000; val n = (rate * 60L * text.codePointCount(0, text.length) / 1000).toInt()
        val buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) buf.putShort((sin(2 * PI * 440 * i / rate) * 900 * min(1.0, min(i, n - i) / 800.0)).toInt().toShort())
        return buf.array()
    }
}
