package de.ixlavel.printsrv.bitmap

// Process UTF8 input
// Map supported multibyte sequences to single glyph codes of the font
class Utf8Decoder {
    private var esc = 0

    fun reset() {
        esc = 0
    }
    
    fun decode(character: Int): Int {
        // 7-bit characters are good as-is
        if ((character and 0xFF) < 0x80) return (character and 0xFF)

        // Multibyte sequences are collected in esc; the supported ones
        // are mapped onto single-byte glyph codes of the font.
        esc = (character and 0xFF) or (esc shl 8)

        // Compare the last two (or three) received bytes
        when {
            esc and 0xFFFF == 0xC384 -> {
                esc = 0
                return 129
            }
            esc and 0xFFFF == 0xC3A4 -> {
                esc = 0
                return 133
            }
            esc and 0xFFFF == 0xC396 -> {
                esc = 0
                return 130
            }
            esc and 0xFFFF == 0xC3B6 -> {
                esc = 0
                return 134
            }
            esc and 0xFFFF == 0xC39C -> {
                esc = 0
                return 131
            }
            esc and 0xFFFF == 0xC3BC -> {
                esc = 0
                return 135
            }
            esc and 0xFFFF == 0xC39F -> return 132
            esc and 0xFFFFFF == 0xE282AC -> return 128
            else -> return -1
        }
    }
}
