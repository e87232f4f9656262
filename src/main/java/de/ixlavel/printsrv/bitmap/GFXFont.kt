/*
 * Holds a bitmap font: packed glyph bytes, the glyph table, first and last bounds, and the line
 * advance that `Bitmap.getLineHeight` reads. `equals` and `hashCode` are overridden because data
 * classes compare arrays by reference. These versions compare array contents instead, and glyphs
 * compare field by field.
 */
package de.ixlavel.printsrv.bitmap

data class GFXFont(
	val bitmap: ByteArray,
	val glyph: Array<GFXGlyph>,
	val first: Int, val last: Int,
	val yAdvance: Int) {
	
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false
		
		other as GFXFont
		
		if (!bitmap.contentEquals(other.bitmap)) return false
		if (!glyph.contentEquals(other.glyph)) return false
		if (first != other.first) return false
		if (last != other.last) return false
		if (yAdvance != other.yAdvance) return false
		
		return true
	}
	
	override fun hashCode(): Int {
		var result = bitmap.contentHashCode()
		result = 31 * result + glyph.contentHashCode()
		result = 31 * result + first.hashCode()
		result = 31 * result + last.hashCode()
		result = 31 * result + yAdvance.hashCode()
		return result
	}
}
