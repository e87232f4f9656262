/*
 * Holds one glyph's bitmap offset, box size, advance and drawing offsets.
 */
package de.ixlavel.printsrv.bitmap

data class GFXGlyph(
	val bitmapOffset: Int,
	val width: Int, val height: Int,
	val xAdvance: Int,
	val xOffset: Int, val yOffset: Int
)
