/*
 * Data class holding a verse's theme, text, ref and med strings.
 */
package com.cyroza.app

data class Verse(val theme: String, val text: String, val ref: String, val med: String)
