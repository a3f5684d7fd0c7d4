package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.engine.NativeEngine
import java.io.File
import org.json.JSONObject

/** Motor de alojamiento: escribe las configs de los servidores y de los sitios. */
object Stack {
    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store

    /** Fija la contraseña de root de MariaDB y deja el client config, si aún no existe. */
    private fun secureDbRoot() {
        // The client config also marks root as already secured. Once it exists, the password is
        // never reset again.
        if (clientConfig().exists()) return
        val pass = Settings.dbRootPassword(ctx)
        guest(
            "mariadb --no-defaults -S '${Configs.dbSocket(engine)}' -u root <<'SQL'\n" +
                "ALTER USER 'root'@'localhost' IDENTIFIED BY '$pass';\n" +
                "DROP USER IF EXISTS ''@'localhost';\n" +
                "DROP DATABASE IF EXISTS test;\n" +
                "FLUSH PRIVILEGES;\nSQL",
            60
        )
        // This is written after the SQL step, so the file holds the same password just given to
        // root.
        clientConfig().writeText(
            "[client]\nuser=root\npassword=$pass\nsocket=${Configs.dbSocket(engine)}\n"
        )
        // Read access is first cleared for everyone and then granted to the owner only. Calling
        // only the second line would leave any existing read access for others in place.
        clientConfig().setReadable(false, false)
        clientConfig().setReadable(true, true) // solo el propietario
    }

    /**
     * Stopped sites are left out, so no server config is written for them.
     */
    private fun served(): List<Site> = store.sites().filter { !it.stopped }

    /** Prepara los dirs de los sitios y escribe las configs de cada servidor, del correo y de PHP. */
    private fun writeConfigs() {
        val sites = served()
        for (site in sites) {
            val dir = siteDir(site)
            // Sitio nuevo o vacío: se siembran los archivos de arranque
            if (dir.mkdirs() || dir.list().isNullOrEmpty()) {
                // Starter files go only into a new or empty dir, so existing site content is never
                // overwritten. A null listing counts as empty.
                starterFiles(site).forEach { (name, text) -> File(dir, name).writeText(text) }
            }
            if (site.cached) File(Configs.cacheDir(engine, site)).mkdirs()
            adminLocalPlugin(site, dir)
            autologinPlugin(site, dir)
        }
        val byServer = sites.groupBy { it.server }
        val dbAdminHost = dbAdminServer(sites)
        if (dbAdminHost != null) prepareDbAdmin()
        val dbAdminRoot = dbAdminRoot().path

        val webmailRoot = File(Mail.roundcubeDir(engine), "public_html").path
        File(engine.conf, "nginx.conf").writeText(Configs.nginx(
            engine, (byServer[ServerType.NGINX] ?: emptyList()).map { it to siteDir(it).path },
            if (dbAdminHost == ServerType.NGINX) dbAdminRoot else null,
            ::adminLocal,
            if (mailOn()) webmailRoot else null))

        File(engine.conf, "httpd.conf").writeText(Configs.apache(
            engine, (byServer[ServerType.APACHE] ?: emptyList()).map { it to siteDir(it).path },
            if (dbAdminHost == ServerType.APACHE) dbAdminRoot else null,
            ::adminLocal))

        if (ServerType.LITESPEED in available()) {
            // vhosts por sitio (se reescriben enteros)
            val lsByType = byServer[ServerType.LITESPEED] ?: emptyList()
            val vhosts = File(engine.prefix, "ols/conf/vhosts")
            // The whole vhosts dir is rebuilt, so sites that are stopped or moved to another
            // server lose their file.
            vhosts.deleteRecursively()
            vhosts.mkdirs()
            lsByType.forEach { site ->
                File(Configs.liteSpeedCacheDir(engine, site)).mkdirs()
                File(vhosts, "${site.id}.conf")
                    .writeText(Configs.openLiteSpeedHost(engine, site, siteDir(site).path))
            }
            if (dbAdminHost == ServerType.LITESPEED) {
                File(vhosts, "PanelHostDbAdmin.conf")
                    .writeText(Configs.openLiteSpeedDbAdmin(dbAdminRoot!!))
            }
            // httpd_config con el nombre de usuario Android de la app (u<usuario>_a<app>)
            val jid = android.os.Process.myUid().let { u ->
                "u${u / 100000}_a${u % 100000 - 10000}"
            }
            // The Android uid is split into user and app id, so uid 1010123 gives 10123 % 100000 -
            // 10000 = 123, which yields "u10_a123".
            File(engine.prefix, "ols/conf/httpd_config.conf").writeText(
                Configs.openLiteSpeed(engine, jid,
                    lsByType.map { it to siteDir(it).path },
                    dbAdminHost == ServerType.LITESPEED) { site -> "127.0.0.1:${portOf(site)}" })
        }

        // Correo saliente de PHP: el sendmail propio
        Mail.sendmailFile(engine).writeText(Mail.SENDMAIL_PHP)

        // Webmail: almacén, dirs de datos y config de Roundcube
        if (mailOn()) {
            val mcfg = Settings.mail(ctx)
            Mail.storeDir(engine).mkdirs()
            for (name in listOf("temp", "logs")) {
                File(Mail.roundcubeData(engine), name).mkdirs()
            }
            Mail.configFile(engine).writeText(Mail.configJson(engine))
            File(Mail.roundcubeDir(engine), "config/config.inc.php")
                .writeText(Mail.roundcubeConfig(engine, mcfg))
        }

        File(engine.conf, "php-fpm.conf").writeText(Configs.phpFpm(engine))
        // The custom php.ini goes after the generated one, so its repeated directives take
        // precedence.
        File(engine.conf, "php.ini").writeText(
            Configs.phpIni(engine) + "\n; ---- php.ini propio ----\n" + phpIniCustom()
        )
    }

    /**
     * wp-admin solo desde la red local (sitios con “adminLocal”): un mu-plugin
     * responde 404 si la petición llega por Cloudflare (cabeceras HTTP_CF_*),
     * con la página 404 propia del sitio si la tiene. Se reescribe solo al
     * cambiar y se borra si el sitio no lo pide o no es WordPress.
     */
    private fun adminLocalPlugin(site: Site, dir: File) {
        val plugin = File(dir, "wp-content/mu-plugins/panelhost-admin-local.php")
        // The plugin is removed when the site does not ask for it or has no wp-config.php.
        if (!site.adminLocal || !File(dir, "wp-config.php").isFile) {
            if (plugin.isFile) plugin.delete()
            return
        }
        plugin.parentFile?.mkdirs()
        val body = "<?php\n" +
            "// PanelHost: wp-admin solo desde la red local. Se quita en la ficha del sitio en PanelHost.\n" +
            "if ( empty( \$_SERVER['HTTP_CF_CONNECTING_IP'] ) && empty( \$_SERVER['HTTP_CF_RAY'] ) ) {\n" +
            "\treturn;\n" +
            "}\n" +
            "\$panelhost_script = basename( \$_SERVER['SCRIPT_FILENAME'] ?? '' );\n" +
            "if ( in_array( \$panelhost_script, array( 'wp-login.php', 'xmlrpc.php' ), true )\n" +
            "\t|| ( is_admin() && ! wp_doing_ajax() && 'admin-post.php' !== \$panelhost_script ) ) {\n" +
            "\t// Desde internet se responde como si no existiera: un 404 sin explicaciones.\n" +
            "\thttp_response_code( 404 );\n" +
            "\theader( 'Content-Type: text/html; charset=utf-8' );\n" +
            "\theader( 'Cache-Control: no-store' );\n" +
            "\t// La p\u00e1gina 404 propia del sitio (errores/404.html), si la tiene.\n" +
            "\tif ( is_file( ABSPATH . 'errores/404.html' ) ) {\n" +
            "\t\treadfile( ABSPATH . 'errores/404.html' );\n" +
            "\t\texit;\n" +
            "\t}\n" +
            "\texit( '<!doctype html><title>404 Not Found</title><h1>Not Found</h1>' );\n" +
            "}\n"
        // The file is rewritten only when its content differs, which keeps its timestamp unchanged
        // otherwise.
        if (!plugin.isFile || plugin.readText() != body) plugin.writeText(body)
    }

    /**
     * mu-plugin de entrada automática a wp-admin; su cuerpo lo da
     * Configs.wpAutologinPlugin con el dir de tokens y el id del sitio. Se
     * reescribe solo al cambiar y se borra si el sitio no es WordPress.
     */
    private fun autologinPlugin(site: Site, dir: File) {
        val plugin = File(dir, "wp-content/mu-plugins/panelhost-autologin.php")
        if (!File(dir, "wp-config.php").isFile) {
            if (plugin.isFile) plugin.delete()
            return
        }
        val body = Configs.wpAutologinPlugin(autologinDir().path, site.id)
        plugin.parentFile?.mkdirs()
        if (!plugin.isFile || plugin.readText() != body) plugin.writeText(body)
    }

    /** Dir de los tokens de entrada, bajo tmp/ del motor. */
    private fun autologinDir(): File = File(engine.tmp, "autologin")

    /** Deja un token de entrada con esos campos (exp = ahora + 60 s), legible
     *  solo por el propietario; antes borra los de más de 2 min. */
    private fun loginToken(fields: Map<String, String>): String {
        val dir = autologinDir().apply {
            mkdirs()
            // Files older than 120 s are deleted. A token is valid for 60 s, so this removes only
            // tokens that have already expired.
            listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 120_000 }
                ?.forEach { it.delete() }
        }
        val token = Settings.randomPassword(40)
        File(dir, token).writeText(
            JSONObject(fields)
                .put("exp", System.currentTimeMillis() / 1000 + 60).toString())
        // Same two steps as the client config, so the token file ends up readable by its owner
        // only.
        File(dir, token).apply { setReadable(false, false); setReadable(true, true) }
        return token
    }

}
