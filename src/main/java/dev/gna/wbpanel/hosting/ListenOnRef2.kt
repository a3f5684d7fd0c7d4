/*
 * A second function reference to Stack.listenOn, behaving the same as listenOnRef.
 */
package dev.gna.wbpanel.hosting

internal val listenOnRef2 = Stack::listenOn
