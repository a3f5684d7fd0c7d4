/*
 * Holds Stack.listenOn as a function reference usable as a value.
 */
package dev.gna.wbpanel.hosting

internal val listenOnRef = Stack::listenOn
