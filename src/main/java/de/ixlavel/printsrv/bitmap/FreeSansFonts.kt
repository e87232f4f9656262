package de.ixlavel.printsrv.bitmap

import java.io.DataInputStream

/**
 * Reads a font from its data file beside this class: first, last and yAdvance, then six values a
 * glyph (bitmapOffset, width, height, xAdvance, xOffset, yOffset), then the bitmap's length and
 * bytes, each value a big-endian 32-bit int.
 */
private fun loadFont(name: String): GFXFont {
	val stream = GFXFont::class.java.getResourceAsStream("$name.bin") ?: error("Font $name not found")
	DataInputStream(stream.buffered()).use { input ->
		val first = input.readInt()
		val last = input.readInt()
		val yAdvance = input.readInt()
		val glyph = Array(last - first + 1) {
			GFXGlyph(input.readInt(), input.readInt(), input.readInt(), input.readInt(), input.readInt(), input.readInt())
		}
		val bitmap = ByteArray(input.readInt())
		input.readFully(bitmap)
		return GFXFont(bitmap, glyph, first, last, yAdvance)
	}
}

val freeSans15pt7b = loadFont("FreeSans15pt7b")
val freeSans18pt7b = loadFont("FreeSans18pt7b")
val freeSans21pt7b = loadFont("FreeSans21pt7b")
val freeSans24pt7b = loadFont("FreeSans24pt7b")
