/*
 * Names the icons that UI code can pick from.
 */
package dev.gna.wbpanel.ui

enum class Glyph { GLOBE, DATABASE, SERVER, DOC, SLIDERS, LOCK, FOLDER, POWER, PLUS, CLOCK, TRANSFER, APP, MORE, QR, MAIL }
