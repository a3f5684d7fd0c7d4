package dev.gna.wbpanel.hosting

import android.content.Context
import android.os.Environment
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import kotlinx.coroutines.Job
import java.io.File

object Stack {
    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store

    /** Mailboxes as last read. */
    @Volatile
    var mailboxes: List<Mailbox> = emptyList()
        private set

    /** Saves the configuration and reconfigures the engine. */
    fun setMail(config: MailConfig): Job = job(tr(R.string.job_applying)) {
        val clean = config.copy(
            relayHost = config.relayHost.trim(),
            relayUser = config.relayUser.trim(),
            domains = config.domains.map { it.trim().lowercase().removePrefix("@") }
                .filter { it.isNotEmpty() }.distinct(),
        )
        if (clean.relayHost.isNotEmpty() && !MailConfig.HOST.matches(clean.relayHost))
            throw IllegalStateException(tr(R.string.err_mail_host))
        if (clean.relayPort !in 1..65535)
            throw IllegalStateException(tr(R.string.err_mail_port))
        if (clean.relaySecurity !in setOf("starttls", "tls", "none"))
            throw IllegalStateException(tr(R.string.err_mail_security))
        clean.domains.firstOrNull { !MailConfig.DOMAIN.matches(it) }?.let {
            throw IllegalStateException(tr(R.string.err_mail_domain, it))
        }
        if (clean.inbound && clean.domains.isEmpty())
            throw IllegalStateException(tr(R.string.err_mail_inbound_domains))
        if (clean.enabled && !Mail.installed(engine))
            throw IllegalStateException(tr(R.string.err_mail_addon))
        // Conservamos los campos que no edita este formulario (token, clave...).
        val current = Settings.mail(ctx)
        Settings.setMail(
            ctx,
            clean.copy(
                adminSecret = current.adminSecret,
                inboundToken = current.inboundToken,
                desKey = current.desKey,
            ),
        )
        reconfigure()
    }

    /** Replaces the inbound token with a new random one and reconfigures the engine. */
    fun newMailSecret(): Job = job(tr(R.string.job_applying)) {
        Settings.setMail(ctx, Settings.mail(ctx).copy(inboundToken = Settings.randomPassword(40)))
        reconfigure()
    }

    /**
     * Sends a test message to [to]. The sender is the first known mailbox, else an
     * address at the first configured domain, else an address at localhost.
     */
    fun sendTestMail(to: String): Job = job(tr(R.string.job_mail_test)) {
        val config = requireMailRunning()
        if (!MailConfig.EMAIL.matches(to.trim()))
            throw IllegalStateException(tr(R.string.err_mail_address))
        val from = mailboxes.firstOrNull()?.address
            ?: "panelhost@${config.domains.firstOrNull() ?: "localhost"}"
        val failure = Mail.deliver(from, listOf(to.trim()), Mail.testMessage(from, to.trim()))
        if (failure != null) throw IllegalStateException(failure)
        step(tr(R.string.step_mail_test, to.trim()))
    }

    // ---- add-ons -------------------------------------------------------

    /**
     * Carpeta de donde se instalan los add-ons OFFLINE:
     * `PanelHost/complementos` bajo [Environment.getExternalStorageDirectory].
     */
    fun addonsFolder(): File = File(Environment.getExternalStorageDirectory(), "PanelHost/complementos")

    /** Servidor web que respalda un complemento de servidor. */
    private fun addonServer(name: String): ServerType =
        when (name) {
            "apache" -> ServerType.APACHE
            else -> ServerType.LITESPEED
        }

    private fun addonInfos(sites: List<Site>): List<AddonInfo> =
        engine.knownAddons.map { addon ->
            AddonInfo(
                name = addon.name,
                purpose = when (addon.name) {
                    "apache" -> ServerType.APACHE.label
                    "openlitespeed" -> "OpenLiteSpeed"
                    else -> tr(R.string.addon_mail)
                },
                bundledVersion = addon.version,
                file = addon.file,
                size = addon.size,
                installedVersion = engine.addonVersion(addon.name),
                downloadAvailable = File(addonsFolder(), addon.file).isFile,
                inUse = when {
                    // Un add-on de servidor lo usan sus sitios; el de correo, el ajuste.
                    addon.name == "mail" -> Settings.mail(ctx).enabled
                    else -> sites.any { it.server == addonServer(addon.name) }
                },
            )
        }

    /** Instala un complemento desde su `.tar.zst` en [addonsFolder]. */
    fun installAddon(name: String): Job = job(tr(R.string.job_addon_install)) {
        val addon = engine.knownAddons.firstOrNull { it.name == name }
            ?: throw IllegalStateException(tr(R.string.err_addon_unknown))
        val tarball = File(addonsFolder(), addon.file)
        if (!tarball.isFile)
            throw IllegalStateException(
                tr(R.string.err_addon_file, addon.file, addonsFolder().path),
            )
        step(tr(R.string.step_addon_install, addon.file))
        check(engine.installAddon(addon, tarball))
        reconfigure()
    }

    /** Quita un complemento. Los de servidor se niegan si algún sitio lo usa. */
    fun removeAddon(name: String): Job = job(tr(R.string.job_addon_remove)) {
        if (name == "mail") {
            if (Settings.mail(ctx).enabled)
                throw IllegalStateException(tr(R.string.err_addon_mail_on))
            engine.removeAddon(name)
            return@job
        }
        val type = addonServer(name)
        val sites = store.sites().filter { it.server == type }
        if (sites.isNotEmpty())
            throw IllegalStateException(
                tr(R.string.err_addon_in_use, sites.joinToString(", ") { it.name }),
            )
        engine.removeAddon(name)
    }

    // ---- backups -------------------------------------------------------

    /** Backs up a site, or every site when [name] is null. */
    fun backup(name: String?): Job = job(tr(R.string.job_backup)) {
        val targets = store.sites().filter { name == null || it.name == name }
        if (targets.isEmpty()) throw IllegalStateException(tr(R.string.err_site_missing))
        targets.forEach { site -> makeBackup(site) }
    }

}
