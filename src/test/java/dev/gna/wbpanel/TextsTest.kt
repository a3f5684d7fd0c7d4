/*
 * Initialises Texts with the app context, then checks that Texts.all gives a string's text in
 * every language, English then Spanish, and that tr returns the English text.
 */
package dev.gna.wbpanel

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextsTest {
    @Test
    fun allResolvesEveryLanguage() {
        Texts.init(ApplicationProvider.getApplicationContext())
        assertEquals(listOf("It works!", "¡Funciona!"), Texts.all(R.string.index_working))
        assertEquals("Server", tr(R.string.server))
    }
}
