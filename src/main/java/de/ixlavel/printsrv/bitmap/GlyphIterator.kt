/*
 * Walks one glyph of a GFXFont pixel by pixel, keeping each pixel's on/off value and its x/y
 * position. Call init first. It selects the glyph, sets the position to the glyph's offsets and
 * loads the first pixel. Each later next call moves one pixel in row-major order until
 * width×height pixels have been visited.
 */
package de.ixlavel.printsrv.bitmap

// Iterator for individual glyphs contained in GFXfont
class GlyphIterator {
    private var font: GFXFont? = null
    private var glyph: GFXGlyph? = null

    private var pixel: Int = 0
    private var length: Int = 0

    var value: Boolean = false
    var width: Int = 0
    var xAdvance: Int = 0
    var xOffset: Int = 0
    var yOffset: Int = 0

    fun init(font: GFXFont, character: Int): Boolean {
        this.font = font
        if (character < font.first || character > font.last) return false // Character not defined in font
        else glyph = font.glyph[character - font.first]

        glyph?.let {
            width = it.width
            xAdvance = it.xAdvance
            pixel = 0
            length = it.width * it.height

            xOffset = it.xOffset
            yOffset = it.yOffset
            value = getPixelValue(pixel)

            return length > 0
        }

        return false
    }

    operator fun next(): Boolean {
        if (glyph == null) return false

        pixel++
        if (pixel >= length) return false

        // Move to next pixel
        xOffset++
        if (pixel % width == 0) { // At end of row wrap to start of next row
            xOffset = glyph?.xOffset ?: 0
            yOffset++
        }

        value = getPixelValue(pixel)

        return true
    }

    private fun getPixelValue(pixel: Int): Boolean {
        if (font == null) return false
        if (glyph == null) return false

        // Pixels are packed across row boundaries and read most-significant bit first. For
        // example, pixel 10 of a glyph at bitmapOffset 5 reads byte 6 with mask 0x80 shr 2 = 0x20.
        val index = glyph!!.bitmapOffset + pixel / Byte.SIZE_BITS
        val byte = font!!.bitmap[index].toInt()

        return byte and (0x80 shr (pixel % Byte.SIZE_BITS)) != 0
    }
}
