/*
 * Maps the four FreeSans names to their font objects, returning null for any other name, and lists
 * those same names.
 */
package de.ixlavel.printsrv.bitmap

fun getFontByName(name: String): GFXFont? {
	return when(name) {
		"FreeSans15pt7b" -> freeSans15pt7b
		"FreeSans18pt7b" -> freeSans18pt7b
		"FreeSans21pt7b" -> freeSans21pt7b
		"FreeSans24pt7b" -> freeSans24pt7b
		else -> null
	}
}

fun getAvailableFonts(): List<String> {
	return listOf(
		"FreeSans15pt7b",
		"FreeSans18pt7b",
		"FreeSans21pt7b",
		"FreeSans24pt7b"
	)
}
