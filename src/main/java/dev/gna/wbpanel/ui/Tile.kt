package dev.gna.wbpanel.ui

import androidx.compose.ui.graphics.Color

/** A shortcut tile: a glyph, its tint, a label and what clicking it does. */
data class Tile(val glyph: Glyph, val color: Color, val label: String, val onClick: () -> Unit)
