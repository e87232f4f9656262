/*
 * Renders a small line-based markup into a new bitmap, with `startY` as the running vertical
 * position. A line starting with a backslash may carry, in this order: '~' to reset `startY` to 0,
 * a decimal size, one of l, r, c or _, and '#' followed by a barcode number. Whatever remains is
 * text. The size picks the font and also serves as barcode height and separator thickness.
 */
package de.ixlavel.printsrv.bitmap

import kotlin.math.max

fun Bitmap.Companion.fromText(width: Int, height: Int, orientation: Bitmap.Orientation, text: String): Bitmap {
	val bitmap = Bitmap(width, height, orientation, freeSans15pt7b)
	var startY = 0
	// For example, \24c#1234 sets size 24, centre alignment and ean8 1234. A line without a
	// leading backslash is drawn whole, left-aligned, in the 15pt font.
	for (line in text.lines()) {
		var scanIndex = 0
		// Default mode
		var fontSize = 0
		var separator = 0
		var alignment = Alignment.LEFT
		var ean8 = 0
		val trimmedLine = line.trimEnd()
		if (trimmedLine.isNotEmpty() && trimmedLine[0] == '\\') {
			scanIndex++
			// special content, '~' restarts at the top
			scanIndex += if (scanIndex < trimmedLine.length && trimmedLine[scanIndex] == '~') {
				startY = 0
				1
			} else {
				0
			}
			while ((scanIndex < trimmedLine.length) && trimmedLine[scanIndex].isDigit()) {
				fontSize = (fontSize * 10) + (trimmedLine[scanIndex] - '0')
				scanIndex++
			}
			if (scanIndex < trimmedLine.length) {
				when (trimmedLine[scanIndex]) {
					'l' -> {
						alignment = Alignment.LEFT
						scanIndex++
					}
					'r' -> {
						alignment = Alignment.RIGHT
						scanIndex++
					}
					'c' -> {
						alignment = Alignment.CENTER
						scanIndex++
					}
					'_' -> {
						separator = 1
						scanIndex++
					}
					else -> {}
				}
			}
			if ((scanIndex < trimmedLine.length) && trimmedLine[scanIndex] == '#') {
				scanIndex++
				while ((scanIndex < trimmedLine.length) && trimmedLine[scanIndex].isDigit()) {
					ean8 = (ean8 * 10) + (trimmedLine[scanIndex] - '0')
					scanIndex++
				}
			}
		}
		// Size 0, the default, selects the 15pt font.
		when(fontSize) {
			in 0..15 -> bitmap.setFont(freeSans15pt7b)
			in 16..18 -> bitmap.setFont(freeSans18pt7b)
			in 18..21 -> bitmap.setFont(freeSans21pt7b)
			else -> bitmap.setFont(freeSans24pt7b)
		}
		// With size 24, w = max(0,1) = 1 and h = max(24,32) = 32. The barcode starts 20 below
		// `startY`, and `startY` then moves down h+20.
		if (ean8 > 0) {
			val w = max(fontSize / 32, 1)
			val h = max(fontSize, 32)
			val barcodeWidth = Bitmap.getBarcodeWidth(w)
			val x = when (alignment) {
				Alignment.LEFT -> (w * 3)
				Alignment.RIGHT -> bitmap.getEffectiveWidth() - barcodeWidth - (w * 3)
				Alignment.CENTER -> (bitmap.getEffectiveWidth() - barcodeWidth) / 2
			}
			bitmap.drawBarcode(x, startY + 20, w, h, ean8)
			startY += h + 20
		} else if (separator != 0) {
			startY += 20
			bitmap.drawLine(startY, max(fontSize, 1))
		} else {
			// `startY` advances by the current font's line height before drawing, so an empty line
			// still adds vertical space.
			startY += bitmap.getLineHeight()
			if (scanIndex < trimmedLine.length) {
				val text = trimmedLine.substring(scanIndex)
				val textWidth = bitmap.getTextWidth(text)
				val x = when (alignment) {
					Alignment.LEFT -> 0
					// Text wider than the bitmap gives a negative x, and `drawText` drops the
					// off-canvas pixels.
					Alignment.RIGHT -> bitmap.getEffectiveWidth() - textWidth
					Alignment.CENTER -> (bitmap.getEffectiveWidth() - textWidth) / 2
				}
				bitmap.drawText(x, startY, text)
			}
		}
	}
	return bitmap
}

/**
 * Top-level entry point that defaults to horizontal orientation and delegates to the companion
 * extension.
 */
fun createBitmapFromText(width: Int, height: Int, orientation: Bitmap.Orientation = Bitmap.Orientation.HORIZONTALLY, text: String): Bitmap {
	return Bitmap.fromText(width, height, orientation, text)
}
