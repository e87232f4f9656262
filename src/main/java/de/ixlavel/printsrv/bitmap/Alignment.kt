/*
 * Horizontal placement choices: left, centered or right.
 */
package de.ixlavel.printsrv.bitmap

enum class Alignment { LEFT, CENTER, RIGHT }
