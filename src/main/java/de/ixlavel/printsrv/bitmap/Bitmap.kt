/*
 * Keeps a one-bit-per-pixel buffer and draws text, barcodes and full-width lines into it. Pixels
 * are stored row by row, `width` pixels per row, most significant bit first in each byte. Every
 * drawing call converts logical (x, y) through `getPixelIndex`. In `VERTICALLY` mode that rotates
 * the logical canvas, so effective width and height swap. Writes that fall outside the buffer are
 * dropped. Barcodes and lines draw one row and then copy it downward. The UTF-8 decoder and the
 * glyph iterator are shared across calls, and `init` resets the decoder.
 */
package de.ixlavel.printsrv.bitmap

import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or

class Bitmap(width: Int, height: Int, orientation: Orientation = Orientation.HORIZONTALLY, font: GFXFont? = null) {
	/**
	 * Sets the dimensions and allocates a fresh zeroed buffer of width*height/8 bytes, so all
	 * earlier drawing is discarded. The division truncates. For example, 384x200 gives 9600 bytes.
	 */
	fun init(width: Int, height: Int, orientation: Orientation = Orientation.HORIZONTALLY, font: GFXFont? = null) {
		// Resets the shared decoder so byte state from earlier text does not carry into the new
		// bitmap.
		utf8.reset()
		this.width = width
		this.widthByte = width / 8
		this.height = height
		this.length = width * height
		this.lengthByte = length / 8
		this.orientation = orientation
		this.font = font
		this.data = ByteArray(this.lengthByte)
	}
	
	fun setFont(font: GFXFont?) {
		this.font = font
	}
	
	fun setOrientation(orientation: Orientation) {
		this.orientation = orientation
	}
	
	/**
	 * Sums `xAdvance` per UTF-16 char code, without the UTF-8 decoding that `drawText` does. It
	 * re-inits the shared glyph iterator, and it returns 0 when no font is set.
	 */
	fun getTextWidth(text: String): Int {
		val font = font ?: return 0
		return text.fold(0) { acc, element ->
			glyphIterator.init(font, element.code)
			acc + glyphIterator.xAdvance
		}
	}
	
	fun drawText(x: Int, y: Int, text: String): Int {
		val font = this.font ?: return -1
		var x = x
		var totalWidth = 0
		// Bytes go to the decoder one at a time, and only positive results are drawn and advance
		// the pen.
		text.toByteArray(Charsets.UTF_8).forEach { b ->
			val code = utf8.decode(b.toInt() and 0xFF)
			if (code > 0) {
				if (glyphIterator.init(font, code)) {
					do {
						// Each glyph pixel is offset from the pen position. The iterator's value
						// is written as is, so false clears pixels already set, and off-canvas
						// pixels (index -1) are skipped.
						val index = getPixelIndex(x + glyphIterator.xOffset, y + glyphIterator.yOffset)
						if (index >= 0) {
							setPixelValue(index, glyphIterator.value)
						}
					} while (glyphIterator.next())
				}
				// The advance is applied whether or not `init` returned true.
				x += glyphIterator.xAdvance
				totalWidth += glyphIterator.xAdvance
			}
		}
		return totalWidth
	}
	
	/**
	 * Centres the barcode across the effective width. With width 384, count 50 and scale 1.0, each
	 * bar gets 7 pixels and drawing starts at (384-350)/2 = 17. The first row is then copied
	 * height-1 times downward.
	 */
	fun drawBarcode(y: Int, height: Int, value: Int, scale: Double = 1.0) {
		if (height == 0) {
			return
		}
		val barcode = ByteArray(9)
		val count: Int = BarcodeEan8.intToBarcode(value, barcode)
		val width = if (orientation == Orientation.HORIZONTALLY) this.width else this.height
		val pixelsPerBar = (scale * width / count).toInt()
		var x = (width - (pixelsPerBar * count)) / 2
		for (i in 0 until count) {
			// Bits are read most significant first: bar i is bit 7-(i%8) of byte i/8, so the
			// 9-byte buffer holds up to 72 bars.
			val v = (barcode[i / 8].toInt() and (1 shl (7 - (i and 7)))) != 0
			repeat(pixelsPerBar) {
				val index = getPixelIndex(x, y)
				setPixelValue(index, v)
				x++
			}
		}
		duplicateLineDown(y, height - 1)
	}
	
	/**
	 * Draws `weight` pixels per bar starting at x and returns the drawn width, weight*count. Only
	 * that segment is copied downward.
	 */
	fun drawBarcode(x: Int, y: Int, weight: Int, height: Int, value: Int): Int {
		if (height == 0) {
			return 0
		}
		val barcode = ByteArray(9)
		val count: Int = BarcodeEan8.intToBarcode(value, barcode)
		var posX = x
		for (i in 0 until count) {
			val v = (barcode[i / 8].toInt() and (1 shl (7 - (i and 7)))) != 0
			repeat(weight) {
				val index = getPixelIndex(posX, y)
				setPixelValue(index, v)
				posX++
			}
		}
		duplicateLineSegmentDown(y, height - 1, x, posX - x)
		return weight * count
	}
	
	/**
	 * Fills one row across the effective width, then copies it down so the line is `height` rows
	 * thick.
	 */
	fun drawLine(y: Int, height: Int) {
		if (height == 0) {
			return
		}
		val width = getEffectiveWidth()
		for (i in 0 until width) {
			setPixelValue(getPixelIndex(i, y), true)
		}
		duplicateLineDown(y, height - 1)
	}
	
	fun getWidth(): Int {
		return this.width
	}
	
	fun getLengthByte(): Int {
		return this.lengthByte
	}
	
	fun getHeight(): Int {
		return this.height
	}
	
	fun getEffectiveWidth(): Int {
		if (this.orientation == Orientation.HORIZONTALLY) {
			return this.width
		} else {
			return this.height
		}
	}
	
	fun getEffectiveHeight(): Int {
		if (this.orientation == Orientation.HORIZONTALLY) {
			return this.height
		} else {
			return this.width
		}
	}
	
	fun getData(): ByteArray {
		return data
	}
	
	fun getGlyphHeight(): Int {
		val font = this.font ?: return 0
		return font.glyph[3].height
	}
	
	fun getLineHeight(): Int {
		val font = this.font ?: return 0
		return font.yAdvance
	}
	
	private val utf8 = Utf8Decoder()
	
	private var width = 0
	private var height = 0
	private var font: GFXFont? = null
	
	private var length = 0
	private var lengthByte = 0
	/**
	 * Bytes per stored row. The byte copy in `duplicateLineDown` only lines up with pixel rows
	 * when width is a multiple of 8.
	 */
	private var widthByte = 0
	private var data: ByteArray
	
	private var orientation: Orientation = Orientation.HORIZONTALLY
	private var glyphIterator: GlyphIterator
	
	/**
	 * Horizontal mode uses the row-major index y*width+x. In vertical mode, logical x picks the
	 * stored row and logical y runs right to left along it. With width 8, (x=2, y=0) maps to 7+16
	 * = 23. Out-of-range coordinates return -1.
	 */
	private fun getPixelIndex(x: Int, y: Int): Int {
		return when(orientation) {
			Orientation.HORIZONTALLY -> if (x in 0..<width && y >= 0 && y < height) {
				(y * width) + x
			} else {
				-1
			}
			Orientation.VERTICALLY -> if (y in 0..<width && x >= 0 && x < height) {
				(width - 1 - y) + (x * width)
			} else {
				-1
			}
		}
	}
	
	/**
	 * Returns false outside the buffer. For pixel 10 the bit is in byte 1 with mask 0b00100000.
	 */
	private fun getPixelValue(pixel: Int): Boolean {
		if (pixel < 0 || pixel >= length) {
			return false
		}
		val mask = (0b10000000u shr (pixel and 0x7)).toByte()
		val byte = data[pixel / 8]
		return byte and mask != 0.toByte()
	}
	
	private fun setPixelValue(pixel: Int, value: Boolean) {
		if (pixel in 0 until length) {
			val mask = (0b10000000u shr (pixel and 0x7)).toByte()
			val byte = data[pixel / 8]
			data[pixel / 8] = if (value) byte or mask else byte and mask.inv()
		}
	}
	
	/**
	 * Copies row y into the next `times` rows. Horizontal mode copies whole bytes and stops at the
	 * first target row that would run past the buffer.
	 */
	private fun duplicateLineDown(y: Int, times: Int) {
		if (this.orientation == Orientation.HORIZONTALLY) {
			val line = y * this.widthByte
			// in byte mode we can simply copy the line
			for (i in 1..times) {
				val lineTarget = line + i * this.widthByte
				if ((lineTarget + this.widthByte) > this.lengthByte) {
					break // we are out of bounds
				}
				// now copy the line data.
				for (j in 0 until this.widthByte) {
					this.data[lineTarget + j] = this.data[line + j]
				}
			}
		} else {
			// in bit mode we must read in every pixel in orginal line to then write it to the destination.
			// this is extremly slow and not recommended
			// This could also be optimized with single byte reads, but this is not implemented here.
			val limitX = if (this.orientation == Orientation.HORIZONTALLY) {
				this.width
			} else {
				this.height
			}
			for (x in 0 until limitX) {
				val pixelIndex = getPixelIndex(x, y)
				val pixelValue = getPixelValue(pixelIndex)
				for (i in 1..times) {
					val pixelNewIndex = getPixelIndex(x, y + i)
					this.setPixelValue(pixelNewIndex, pixelValue)
				}
			}
		}
	}
	
	/**
	 * Copies only columns x until min(x+len, effective width) of row y into the following `times`
	 * rows, pixel by pixel.
	 */
	private fun duplicateLineSegmentDown(y: Int, times: Int, x: Int, len: Int) {
		var max = if (this.orientation == Orientation.HORIZONTALLY) {
			this.width
		} else {
			this.height
		}
		if ((x + len) <= max) {
			max = (x + len)
		}
		// in bit mode we must read in every pixel in orginal line to then write it to the destination.
		// this is extremly slow and not recommended
		// This could also be optimized with single byte reads, but this is not implemented here.
		for (x in x until max) {
			val pixelIndex = getPixelIndex(x, y)
			val pixelValue = getPixelValue(pixelIndex)
			for (i in 1..times) {
				val pixelNewIndex = getPixelIndex(x, y + i)
				this.setPixelValue(pixelNewIndex, pixelValue)
			}
		}
	}
	
	enum class Orientation { HORIZONTALLY, VERTICALLY }
	
	companion object {
		/**
		 * Lets `fromText` compute alignment offsets before `drawBarcode` runs.
		 */
		fun getBarcodeWidth(weight: Int): Int {
			return weight * 67
		}
	}
	
	/**
	 * Runs after all property initializers above, so their defaults do not overwrite what `init`
	 * sets. `data` and `glyphIterator` have no initializer and must be assigned before `init()` is
	 * called here.
	 */
	init {
		this.data = ByteArray(0)
		this.orientation = Orientation.HORIZONTALLY
		this.glyphIterator = GlyphIterator()
		this.init(width, height, orientation, font)
	}
}
