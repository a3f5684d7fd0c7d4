/*
 * Wraps Stack.step as a function value taking a URL string.
 */
package dev.gna.wbpanel.hosting

internal val guestStep = { url: String -> Stack.step(url) }
