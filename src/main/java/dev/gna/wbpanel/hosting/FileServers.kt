package dev.gna.wbpanel.hosting

import android.content.Context
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.session.SessionContext
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Servidor SFTP del hosting local, en proceso: Apache MINA SSHD en el
 * puerto 2223, autenticación por contraseña contra una tabla
 * usuario→cuenta, con el home de cada cuenta como raíz de archivos.
 * Se levanta cuando hay cuentas.
 */
class FileServers(ctx: Context) {

    /** Una cuenta: su credencial SFTP y su árbol de archivos. */
    data class Account(val password: String, val home: File)

    private val hostKey = File(ctx.filesDir, "sftp_host_key")
    private var sshd: SshServer? = null
    @Volatile private var accounts: Map<String, Account> = emptyMap()

    init {
        // user.home apunta al directorio de archivos de la app.
        System.setProperty("user.home", ctx.filesDir.path)
    }

    val sftpRunning: Boolean get() = sshd?.isStarted == true

    /**
     * Arranca SFTP con la tabla de cuentas dada (o lo detiene si está
     * vacía). Devuelve los errores de arranque (vacío si todo quedó arriba).
     */
    @Synchronized fun apply(newAccounts: Map<String, Account>): List<String> {
        accounts = newAccounts
        if (newAccounts.isEmpty()) { stop(); return emptyList() }
        if (sshd != null) return emptyList()
        return buildList {
            runCatching { startSftp() }.onFailure { add("${it.message ?: it.javaClass.simpleName}") }
        }
    }

    @Synchronized fun stop() {
        runCatching { sshd?.stop(true) }
        sshd = null
    }

    /** Comparación a tiempo constante, para evitar canal lateral por timing. */
    private fun matches(user: String, password: String?): Boolean {
        val acct = accounts[user] ?: return false
        val expect = acct.password.toByteArray()
        val offered = (password ?: "").toByteArray()
        return MessageDigest.isEqual(expect, offered)
    }

    private fun startSftp() {
        val server = SshServer.setUpDefaultServer()
        server.port = SFTP_PORT
        // Clave de host RSA 3072, generada y guardada en hostKey.
        server.keyPairProvider = SimpleGeneratorHostKeyProvider(hostKey.toPath()).apply {
            algorithm = "RSA"
            keySize = 3072
        }
        server.setPasswordAuthenticator { user, password, _ -> matches(user, password) }
        server.subsystemFactories = listOf(SftpSubsystemFactory())
        server.fileSystemFactory = object : VirtualFileSystemFactory() {
            override fun getUserHomeDir(session: SessionContext): Path =
                accounts[session.username]?.home?.toPath()
                    ?: throw IOException("cuenta desconocida")
        }
        server.start()
        sshd = server
    }

    companion object {
        /** Puerto SFTP. */
        const val SFTP_PORT = 2223
    }
}
