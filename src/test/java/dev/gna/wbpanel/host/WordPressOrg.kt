package dev.gna.wbpanel.host

import java.io.File
import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

/** The phone reaches wordpress.org; here its stand-in (stubs/wordpress-org) runs for the tests and the start
 *  command. Its requests are logged to target/wordpress-org.log. */
class WordPressOrg : RunListener() {
    private var server: Process? = null

    override fun testRunStarted(description: Description?) {
        server = ProcessBuilder("stubs/wordpress-org").redirectErrorStream(true)
            .redirectOutput(File("target/wordpress-org.log")).start()
    }

    override fun testRunFinished(result: Result?) {
        server?.destroy()
    }
}
