package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.engine.NativeEngine
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

object Stack {

    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store
    private val state = MutableStateFlow(State())
    @Volatile private var mailboxes: List<Mailbox> = emptyList()

    // Settings plan last applied to the running mail server, so an
    // unchanged plan is not reapplied.
    @Volatile private var mailApplied: String? = null

    /**
     * Pull or clone a site's repository, install its dependencies, then (if
     * it is a running app) restart it so it serves the new code.
     */
    fun deploy(name: String) = job(tr(R.string.job_deploying, name)) {
        val site = store.sites().firstOrNull { it.name == name } ?: error(tr(R.string.err_site_missing))
        val dir = siteDir(site)
        if (site.repo != null) {
            if (File(dir, ".git").isDirectory) {
                step(tr(R.string.step_git_pull))
                // Fast-forward only, so a diverged checkout fails instead of creating a merge
                // commit.
                tool(dir, "git pull --ff-only 2>&1", 900)
            } else {
                // Refuse to clone over a folder that is not untouched.
                if (!untouched(site)) error(tr(R.string.err_deploy_folder_not_empty))
                step(tr(R.string.step_git_clone))
                // Clear the untouched folder so the clone gets its target path to itself.
                check(engine.deleteTree(dir))
                // With no branch this adds nothing. The "--" below keeps a repository value
                // starting with '-' from being read as an option.
                val branch = site.branch?.let { "--branch ${shellQuote(it)} " } ?: ""
                dir.parentFile?.mkdirs()
                tool(dir.parentFile ?: engine.internalSites,
                    "git clone --depth 1 $branch-- ${shellQuote(site.repo)} ${shellQuote(dir.path)} 2>&1", 1800)
            }
        }
        dependencies(site)
        if (site.server.app && state.value.running && !site.stopped) {
            engine.stop(appService(name))
            startApp(site)
        }
        step(tr(R.string.step_deployed, name))
    }

    /** (Re)install and build the dependencies of an existing site. */
    fun installDependencies(name: String) = job(tr(R.string.job_installing_deps, name)) {
        val site = store.sites().firstOrNull { it.name == name } ?: error(tr(R.string.err_site_missing))
        if (!dependencies(site)) step(tr(R.string.step_no_deps))
        if (site.server.app && state.value.running && !site.stopped) {
            engine.stop(appService(name))
            startApp(site)
        }
    }

    /**
     * Install a site's dependencies: npm packages (and a build, if the
     * package defines one) and Python packages into the app folder.
     * Returns whether anything ran.
     */
    private fun dependencies(site: Site): Boolean {
        val dir = siteDir(site)
        val pkg = File(dir, "package.json")
        var ran = false
        if (pkg.isFile && engine.hasBinary("node")) {
            step(tr(R.string.step_npm_install))
            tool(dir, "${appEnv(site)} npm install --include=dev 2>&1", 1800)
            linkBins(site)
            // A malformed package.json gives null scripts, which skips the build instead of
            // failing.
            val scripts = runCatching { JSONObject(pkg.readText()).optJSONObject("scripts") }.getOrNull()
            if (scripts?.has("build") == true) {
                step(tr(R.string.step_npm_build))
                tool(dir, "${appEnv(site)} npm run build 2>&1", 1800)
            }
            ran = true
        }
        val req = File(dir, "requirements.txt")
        // A blank requirements file counts as nothing to install.
        if (req.isFile && req.readText().isNotBlank() && engine.hasBinary("python3.14")) {
            step(tr(R.string.step_pip_install))
            // Packages go into the app's .packages folder, not site-packages.
            tool(dir, "${appEnv(site)} python -m pip install --disable-pip-version-check " +
                "--upgrade --target .packages -r requirements.txt 2>&1", 1800)
            // Returning here reports true whether or not npm ran.
            return true
        }
        return ran
    }

    /** Run a deploy tool inside [dir], streaming its output as steps. */
    private fun tool(dir: File, cmd: String, timeoutSec: Long): String =
        check(engine.exec("cd ${shellQuote(dir.path)} && $cmd", timeoutSec, ::step, true))

    /** Wrap [value] in single quotes for the shell, escaping any quotes inside it. */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    private fun mailOn(): Boolean = Settings.mail(ctx).enabled && Mail.installed(engine)

    /** Bring the mail server in line with the saved configuration: base
     *  setup on the first boot, then the settings plan. */
    private fun applyMail(mail: MailConfig) {
        if (Mail.basePending(engine)) {
            // Stop the main server first so the port wait below can only succeed against the setup
            // process.
            engine.stop("mail")
            step(tr(R.string.step_mail_setup))
            // Run the setup process until the base plan is applied, then stop it.
            engine.spawn("mail-setup", Mail.command(engine, mail, true), stream = true)
            try {
                waitForPort(8027, 60)
                mailPlan(mail, Mail.basePlan())
            } finally { engine.stop("mail-setup") }
            Mail.markBaseDone(engine)
            // Forget the last plan so the settings plan is always applied after base setup.
            mailApplied = null
        }
        val alreadyRunning = engine.alive("mail")
        spawnWeb("mail", "Stalwart", listOf(Mail.configFile(engine)), Mail.command(engine, mail, false))
        val plan = Mail.settingsPlan(mail)
        // Skip only when the server was already alive before this call and the plan is unchanged.
        // A freshly spawned server always gets the plan.
        if (alreadyRunning && mailApplied == plan) return
        waitForPort(8027, 60)
        mailPlan(mail, plan)
        mailApplied = plan
        refreshMailboxes(mail)
    }

    /** Apply one ndjson plan through the mail CLI. */
    private fun mailPlan(mail: MailConfig, plan: String): String {
        // The plan can carry passwords, so the file is deleted in the finally block even when
        // apply fails.
        val file = File(engine.tmp, "mail-plan.ndjson").apply { writeText(plan) }
        try {
            return guest(Mail.cli(engine, mail, "apply --file '${file.path}'") + " 2>&1", 120)
        } finally { file.delete() }
    }

    private fun refreshMailboxes(mail: MailConfig) {
        // If the query or parse fails, keep the previous list.
        mailboxes = runCatching {
            Mail.parseMailboxes(check(engine.exec(
                Mail.cli(engine, mail, "query Account --json --fields id,emailAddress"), 60)))
        }.getOrDefault(mailboxes)
    }

    /** Block until a TCP port accepts connections, or fail with the log tail. */
    private fun waitForPort(port: Int, seconds: Int) {
        // Each attempt waits up to 400 ms to connect and then sleeps 500 ms, so 60 seconds gives
        // 120 attempts. That is at least 60 s in total and up to about 108 s if every connect
        // times out.
        repeat(seconds * 2) {
            if (runCatching { Socket().use {
                it.connect(InetSocketAddress("127.0.0.1", port), 400) } }.isSuccess) return
            Thread.sleep(500)
        }
        // During first-boot setup only the mail-setup process has been writing logs, so its tail
        // is used when the mail log is blank.
        error(tr(R.string.err_mail_start, engine.logTail("mail").ifBlank { engine.logTail("mail-setup") }))
    }

    private fun requireMailRunning(): MailConfig {
        val mail = Settings.mail(ctx)
        if (!state.value.running || !engine.alive("mail")) error(tr(R.string.err_mail_off))
        return mail
    }

    /** Add one mail account. */
    fun createMailbox(address: String, password: String) = job(tr(R.string.job_applying)) {
        val mail = requireMailRunning()
        val local = address.substringBefore('@').trim().lowercase()
        // An address without '@' yields an empty domain, which never matches a configured domain.
        val domain = address.substringAfter('@', "").trim().lowercase()
        if (!MailConfig.LOCAL.matches(local) || domain !in mail.domains)
            error(tr(R.string.err_mailbox_address))
        if (password.length < 8) error(tr(R.string.err_mailbox_password))
        mailboxPlan(mail, Mail.mailboxPlan(local, domain, password))
        refreshMailboxes(mail)
    }

    fun deleteMailbox(id: String) = job(tr(R.string.job_applying)) {
        val mail = requireMailRunning()
        // The id is pasted inside single quotes in a shell command, so only letters and digits are
        // accepted.
        if (!id.matches(Regex("[A-Za-z0-9]{1,40}"))) error(tr(R.string.err_mailbox_address))
        guest(Mail.cli(engine, mail, "delete Account --ids '$id'") + " 2>&1", 60)
        refreshMailboxes(mail)
    }

    fun setMailboxPassword(id: String, password: String) = job(tr(R.string.job_applying)) {
        val mail = requireMailRunning()
        if (!id.matches(Regex("[A-Za-z0-9]{1,40}"))) error(tr(R.string.err_mailbox_address))
        if (password.length < 8) error(tr(R.string.err_mailbox_password))
        val verb = org.json.JSONObject()
            .put("@type", "update").put("object", "Account").put("id", id)
            .put("value", org.json.JSONObject().put("credentials",
                org.json.JSONObject().put("0", org.json.JSONObject().put("@type", "Password")
                    .put("secret", password)))).toString() + "\n"
        mailboxPlan(mail, verb)
    }

    // Turn the server's "too weak" password rejection into an error the
    // operator can act on.
    private fun mailboxPlan(mail: MailConfig, plan: String) {
        try {
            mailPlan(mail, plan)
        } catch (e: Exception) {
            // Detection relies on the server's message text.
            if ((e.message ?: "").contains("too weak", ignoreCase = true))
                error(tr(R.string.err_mailbox_weak))
            else throw e
        }
    }
}
