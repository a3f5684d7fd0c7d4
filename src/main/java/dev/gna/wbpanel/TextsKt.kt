/*
 * Top-level shortcut that resolves strings through Texts in the current language.
 */
@file:JvmName("TextsKt")

package dev.gna.wbpanel

import androidx.annotation.StringRes

/**
 * Needs Texts.init first, because Texts.get reads its lateinit context.
 */
fun tr(@StringRes id: Int, vararg args: Any): String = Texts.get(id, *args)
