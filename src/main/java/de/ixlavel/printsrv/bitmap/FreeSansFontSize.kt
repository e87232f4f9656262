/*
 * Enumerates four FreeSans sizes, each bound to its font object.
 */
package de.ixlavel.printsrv.bitmap

enum class FreeSansFontSize(val font: GFXFont) {
	PT15(freeSans15pt7b),
	PT18(freeSans18pt7b),
	PT21(freeSans21pt7b),
	PT24(freeSans24pt7b)
}
