/*
 * Wraps Stack.step as a function value taking a URL, like guestStep.
 */
package dev.gna.wbpanel.hosting

internal val toolStep = { url: String -> Stack.step(url) }
