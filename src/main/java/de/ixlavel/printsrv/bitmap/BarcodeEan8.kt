/*
 * Encodes the last seven decimal digits of a number, plus a computed check digit, as EAN-8 bar
 * modules. Each module is one bit, most significant bit first, and the result fills nine bytes of
 * the caller's array. The method returns the module count.
 */
package de.ixlavel.printsrv.bitmap

object BarcodeEan8 {

    private val leftOddDigit = byteArrayOf(
        0x0D, 0x19, 0x13, 0x3D, 0x23,
        0x31, 0x2F, 0x3B, 0x37, 0x0B
    )

    private val rightDigit = byteArrayOf(
        0x72, 0x66, 0x6C, 0x42, 0x5C,
        0x4E, 0x50, 0x44, 0x48, 0x74
    )

    fun intToBarcode(value: Int, barcode: ByteArray): Int {
        // Nine bytes are needed: eight for the 64-bit body and one for the end guard.
        if (barcode.size < 9) throw IllegalArgumentException("Barcode array must have at least 9 bytes")

        // Only the lowest seven decimal digits are used, and a negative value produces negative
        // digits that fail as table indexes.
        val d7 = (value / 1000000 % 10).toByte()
        val d6 = (value / 100000 % 10).toByte()
        val d5 = (value / 10000 % 10).toByte()
        val d4 = (value / 1000 % 10).toByte()
        val d3 = (value / 100 % 10).toByte()
        val d2 = (value / 10 % 10).toByte()
        val d1 = (value % 10).toByte()

        // Digits in odd positions from the right weigh 3. For example, 1234567 gives (7+5+3+1)*3 +
        // (6+4+2) = 60, and 60 % 10 = 0, so 10 - 0 = 10 and the final % 10 gives 0.
        val checksum = ((10 - ((d1 + d3 + d5 + d7) * 3 + (d2 + d4 + d6)) % 10) % 10).toByte()

        // Start guard (101), 4 left digits, center guard (01010), 4 right digits;
        // the end guard goes into the last byte
        val bits: Long =
            ((0x05L shl 7) or (leftOddDigit[d7.toInt()].toLong() and 0xFF)
                    shl 7 or (leftOddDigit[d6.toInt()].toLong() and 0xFF)
                    shl 7 or (leftOddDigit[d5.toInt()].toLong() and 0xFF)
                    shl 7 or (leftOddDigit[d4.toInt()].toLong() and 0xFF)
                    shl 5 or 0x0A
                    shl 7 or (rightDigit[d3.toInt()].toLong() and 0xFF)
                    shl 7 or (rightDigit[d2.toInt()].toLong() and 0xFF)
                    shl 7 or (rightDigit[d1.toInt()].toLong() and 0xFF)
                    shl 7) or (rightDigit[checksum.toInt()].toLong() and 0xFF)

        // The infix shl and or above share one precedence and run left to right, so each field is
        // appended after a shift, giving 3+28+5+28 = 64 bits, which are written high byte first.
        barcode[0] = (bits shr 56).toByte()
        barcode[1] = (bits shr 48).toByte()
        barcode[2] = (bits shr 40).toByte()
        barcode[3] = (bits shr 32).toByte()
        barcode[4] = (bits shr 24).toByte()
        barcode[5] = (bits shr 16).toByte()
        barcode[6] = (bits shr 8).toByte()
        barcode[7] = bits.toByte()
        // The top three bits of this byte finish the symbol, so 64 + 3 = 67 modules are returned.
        barcode[8] = 0xA0.toByte()

        return 67
    }
}
