package dev.gna.wbpanel

import java.nio.file.spi.FileSystemProvider
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** sshd-sftp registers a file system provider that Robolectric's fonts copy would otherwise load inside the
 *  sandbox, where its classes clash with the JVM's own copies: load the providers once outside it. */
class ProvidersListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        FileSystemProvider.installedProviders()
    }
}
