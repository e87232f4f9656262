/*
 * Checks createBitmapFromText pixel by pixel on a 272x252 label. Expected pixels come from font
 * metrics, glyph bitmaps and EAN-8 patterns. The ink helper unpacks one bit per pixel, most
 * significant bit first, row after row with no padding, so expected lists are sorted by row and
 * then column.
 */
package de.ixlavel.printsrv.bitmap

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LabelRenderingTest {
	private fun render(text: String, orientation: Bitmap.Orientation = Bitmap.Orientation.HORIZONTALLY, width: Int = 272, height: Int = 252) =
		createBitmapFromText(width, height, orientation, text)

	/** The inked pixels as (column, row) of the buffer. */
	private fun Bitmap.ink(): List<Pair<Int, Int>> = (0 until getWidth() * getHeight())
		.filter { getData()[it / 8].toInt() and (0x80 shr (it % 8)) != 0 }
		.map { it % getWidth() to it / getWidth() }

	/**
	 * These are sorted sets, so first() and last() give the outermost row or column.
	 */
	private fun Bitmap.inkRows() = ink().map { it.second }.toSortedSet()
	private fun Bitmap.inkColumns() = ink().map { it.first }.toSortedSet()

	@Test
	fun twoLinesInkOnlyTheirOwnRows() {
		// This is the default 15pt font's line height. A single line's glyphs sit at yAdvance +
		// yOffset, as the umlaut test shows.
		val line = freeSans15pt7b.yAdvance
		val rows = render("Hallo\nWelt").inkRows()
		assertTrue(rows.any { it < line })
		assertTrue(rows.any { it in line + 1 until 2 * line })
		// no descenders: below the second baseline only the round letters' overshoot
		assertTrue(rows.all { it < 2 * line + 2 })
		assertEquals(rows, render("Hallo\n\\~Welt").inkRows().union(render("\nWelt").inkRows()))
	}

	@Test
	fun alignmentMovesTheInk() {
		val left = render("\\lX").inkColumns()
		val centre = render("\\cX").inkColumns()
		val right = render("\\rX").inkColumns()
		assertTrue(left.first() < 5)
		assertTrue(right.last() > 266)
		// The centred glyph's midpoint must lie within 3 pixels of 136, which is half of 272.
		assertEquals(136.0, (centre.first() + centre.last()) / 2.0, 3.0)
	}

	@Test
	fun sizeNumberPicksTheFont() {
		// Sizes up to 15 take the 15pt font, 16 to 18 the 18pt, 19 to 21 the 21pt, and 22 the
		// 24pt. The font is seen through the line height.
		val fonts = mapOf(0 to freeSans15pt7b, 15 to freeSans15pt7b, 16 to freeSans18pt7b, 18 to freeSans18pt7b,
			19 to freeSans21pt7b, 21 to freeSans21pt7b, 22 to freeSans24pt7b)
		fonts.forEach { (size, font) -> assertEquals("size $size", font.yAdvance, render("\\${size}H").getLineHeight()) }
	}

	@Test
	fun separatorDrawsFullWidthLines() {
		assertEquals((0 until 272).map { it to 20 }, render("\\_").ink())
		// The number before _ sets the thickness, so 3 gives rows 20 to 22.
		assertEquals(setOf(20, 21, 22), render("\\3_").inkRows())
	}

	@Test
	fun barcodeDrawsEan8WithCheckDigit() {
		// These are the EAN L-code patterns for 0 to 9, and the R-codes are their complement.
		val l = listOf("0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011")
		val r = l.map { code -> code.map { if (it == '0') '1' else '0' }.joinToString("") }
		fun modules(digits: String) = "101" + digits.take(4).map { l[it - '0'] }.joinToString("") + "01010" +
			digits.drop(4).map { r[it - '0'] }.joinToString("") + "101"
		for ((value, digits) in listOf("1234567" to "12345670", "7351353" to "73513537")) {
			val bars = render("\\#$value")
			val ink = bars.ink().toSet()
			val row20 = (0 until 272).joinToString("") { x -> if (x to 20 in ink) "1" else "0" }
			// The row is 3 blank columns, then 3 + 28 + 5 + 28 + 3 = 67 one-pixel modules, then
			// 202 blank columns. The check digit follows weights 3,1,3,1,3,1,3: 3+2+9+4+15+6+21 =
			// 60 gives 0.
			assertEquals("0".repeat(3) + modules(digits) + "0".repeat(272 - 70), row20)
			// The bars fill rows 20 to 51, which is 32 pixels high.
			assertEquals((20 until 52).toSortedSet(), bars.inkRows())
		}
	}

	@Test
	fun umlautsAndEuroDrawTheirGlyphs() {
		val font = freeSans15pt7b
		for ((text, code) in listOf("Ä" to 129, "€" to 128, "ß" to 132)) {
			// Codes 129, 128 and 132 index the glyph table counted from the font's first code.
			val glyph = font.glyph[code - font.first]
			val pixels = (0 until glyph.width * glyph.height)
				.filter { font.bitmap[glyph.bitmapOffset + it / 8].toInt() and (0x80 shr (it % 8)) != 0 }
				.map { glyph.xOffset + it % glyph.width to font.yAdvance + glyph.yOffset + it / glyph.width }
			assertTrue(text, pixels.isNotEmpty())
			assertEquals(text, pixels.sortedBy { it.second * 272 + it.first }, render(text).ink())
		}
	}

	@Test
	fun verticalRunsLogicalYRightToLeftWithinRows() {
		val text = "Hallo\n\\rWelt\n\\_"
		listOf(272 to 252, 96 to 200).forEach { (w, h) ->
			val horizontal = render(text, width = h, height = w).ink().map { (x, y) -> w - 1 - y to x }.sortedBy { it.second * w + it.first }
			assertEquals(horizontal, render(text, Bitmap.Orientation.VERTICALLY, w, h).ink())
		}
	}

	@Test
	fun fontsByName() {
		val fonts = getAvailableFonts().map { getFontByName(it) }
		assertEquals(listOf(freeSans15pt7b, freeSans18pt7b, freeSans21pt7b, freeSans24pt7b), fonts)
		assertEquals(fonts, FreeSansFontSize.values().map { it.font })
		assertNull(getFontByName("freesans15pt7b"))
		assertArrayEquals(intArrayOf(0x20, 135), intArrayOf(freeSans24pt7b.first, freeSans24pt7b.last))
	}
}
