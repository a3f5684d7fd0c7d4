/*
 * Builds, as plain strings, the configuration text for nginx, Apache, OpenLiteSpeed, PHP-FPM and
 * php.ini, the phpMyAdmin config and login script, the WordPress helper plugins and wp-config.php,
 * and the starter files of new sites. The only file-system access is errorPages checking which
 * error pages exist. The outputs are tied together by shared values: phpSocket is the FastCGI
 * target in every web server config and the listen address in phpFpm, and dbSocket feeds both
 * phpMyAdmin and php.ini. Each server builder takes (site, document root) pairs plus a listen
 * function, so the caller decides each site's address.
 */
package dev.gna.wbpanel.hosting

import dev.gna.wbpanel.engine.NativeEngine

import java.io.File
import java.util.TimeZone

/**
 * Generates the configuration files for the supported web servers, plus PHP-FPM,
 * php.ini, phpMyAdmin, the WordPress helpers and the starter files of new sites.
 */
object Configs {

    // ===== PanelHost services =====

    fun phpSocket(e: NativeEngine) = "${e.run}/php-fpm.sock"
    /**
     * Sits next to the PHP-FPM socket under the engine's run directory. It is reused by phpMyAdmin
     * (both servers) and by the mysqli and pdo_mysql defaults in phpIni, so a change here moves
     * all of them together.
     */
    fun dbSocket(e: NativeEngine) = "${e.run}/mysqld.sock"

    /**
     * The order here sets the order of the error_page, ErrorDocument and errorPage entries emitted
     * for each site. A code missing from this list is never picked up, even when its HTML file
     * exists.
     */
    private val ERROR_CODES = listOf(403, 404, 500, 502, 503, 504)

    /** The error codes for which the site has its own page in `errores/`. */
    private fun errorPages(root: String): List<Int> = ERROR_CODES.filter {
        // Keeps only the codes whose page exists as a regular file under the site root. For
        // example, if only errores/404.html and errores/500.html are present, the result is [404,
        // 500], and the server configs map just those two.
        File(root, "errores/$it.html").isFile
    }

    /**
     * `listen` gives the listen address of each site.
     */
    fun nginx(
        e: NativeEngine,
        sites: List<Pair<Site, String>>,
        dbAdminRoot: String? = null,
        listen: (Site) -> String = { it.port.toString() },
        webmailRoot: String? = null,
    ): String {
        // This block is empty unless webmailRoot is given. Otherwise it adds a server on the fixed
        // port 8102. Only index.php and static.php are passed to PHP-FPM, with the part after
        // ".php" split off into PATH_INFO. Dotfiles and installer.php are refused, and favicon.ico
        // is rewritten into static.php's skin path. The trailing "\n" keeps the next block on its
        // own line.
        val webmail = if (webmailRoot == null) "" else """
            |    server {
            |        listen 8102;
            |        server_name _;
            |        root $webmailRoot;
            |        index index.php;
            |        client_max_body_size 30m;
            |        add_header X-Robots-Tag "noindex, nofollow" always;
            |        location ~ /\. {
            |            deny all;
            |        }
            |        location = /installer.php {
            |            deny all;
            |        }
            |        location = /favicon.ico {
            |            rewrite ^ /static.php/skins/elastic/images/favicon.ico last;
            |        }
            |        location / {
            |            try_files ${'$'}uri ${'$'}uri/ /index.php${'$'}is_args${'$'}args;
            |        }
            |        location ~ ^/(index|static)\.php(/|${'$'}) {
            |            fastcgi_split_path_info ^(.+?\.php)(/.*)${'$'};
            |            try_files ${'$'}fastcgi_script_name =404;
            |            fastcgi_pass unix:${phpSocket(e)};
            |            fastcgi_param SCRIPT_FILENAME ${'$'}document_root${'$'}fastcgi_script_name;
            |            fastcgi_param PATH_INFO ${'$'}fastcgi_path_info;
            |            include ${e.prefix}/etc/nginx/fastcgi_params;
            |        }
            |    }
        """.trimMargin() + "\n"
        // This block is empty unless dbAdminRoot is given. Otherwise it adds a phpMyAdmin server
        // on the fixed port 8101. Its internal directories, dotfiles and config.inc.php are
        // denied, and any other .php file goes to PHP-FPM through the same socket the sites use.
        val dbAdmin = if (dbAdminRoot == null) "" else """
            |    server {
            |        listen 8101;
            |        server_name _;
            |        root $dbAdminRoot;
            |        index index.php;
            |        add_header X-Robots-Tag "noindex, nofollow" always;
            |        # Código y plantillas de phpMyAdmin: no se sirven directamente.
            |        location ~ ^/(libraries|templates|vendor|sql|locale|tmp)/ {
            |            deny all;
            |        }
            |        location ~ /\. {
            |            deny all;
            |        }
            |        location = /config.inc.php {
            |            deny all;
            |        }
            |        location / {
            |            try_files ${'$'}uri ${'$'}uri/ =404;
            |        }
            |        location ~ \.php${'$'} {
            |            try_files ${'$'}uri =404;
            |            fastcgi_pass unix:${phpSocket(e)};
            |            fastcgi_param SCRIPT_FILENAME ${'$'}document_root${'$'}fastcgi_script_name;
            |            include ${e.prefix}/etc/nginx/fastcgi_params;
            |        }
            |    }
        """.trimMargin() + "\n"

        // Builds one server block per (site, root) pair. For PHP sites, unknown paths fall back to
        // /index.php with the original query, so front-controller apps such as WordPress handle
        // them. For static sites they end in a 404.
        val servers = sites.joinToString("\n") { (site, root) ->
            val tryFallback = if (site.servesPhp) "/index.php?\$args" else "=404"
            // The fastcgi_cache directives are produced only for cached sites and are spliced into
            // the PHP location below. The key includes X-Forwarded-Proto and the scheme, so the
            // HTTP and HTTPS copies of a page are kept apart. A 200, 301 or 302 is cached for 10
            // minutes. Requests flagged by $wb_skip_cache are neither served from the cache nor
            // stored in it.
            val cached = site.cached.takeIf { it }?.let { """
                |            fastcgi_cache ${cacheZone(site)};
                |            fastcgi_cache_key "${'$'}http_x_forwarded_proto${'$'}scheme${'$'}request_method${'$'}host${'$'}request_uri";
                |            fastcgi_cache_valid 200 301 302 10m;
                |            fastcgi_cache_use_stale error timeout updating http_500 http_503;
                |            fastcgi_cache_lock on;
                |            fastcgi_cache_bypass ${'$'}wb_skip_cache;
                |            fastcgi_no_cache ${'$'}wb_skip_cache;
                |            add_header X-Cache ${'$'}upstream_cache_status;
            """.trimMargin() + "\n" }.orEmpty()
            // Written without margin markers, so its eight-space indent is kept as is. The flag
            // starts at 0 and becomes 1 for any POST, any non-empty query string, admin, login,
            // feed, sitemap or shop URLs, and requests carrying WordPress login, comment or
            // WooCommerce cart cookies. The flag is used by the cache directives above.
            val bypass = if (!site.cached) "" else """        set ${'$'}wb_skip_cache 0;
        if (${'$'}request_method = POST) { set ${'$'}wb_skip_cache 1; }
        if (${'$'}query_string != "") { set ${'$'}wb_skip_cache 1; }
        if (${'$'}request_uri ~* "/wp-admin/|/wp-json/|/xmlrpc.php|wp-.*\.php|/feed/|sitemap(_index)?\.xml|/cart|/checkout|/my-account") { set ${'$'}wb_skip_cache 1; }
        if (${'$'}http_cookie ~* "comment_author|wordpress_[a-f0-9]+|wp-postpass|wordpress_no_cache|wordpress_logged_in|woocommerce_items_in_cart") { set ${'$'}wb_skip_cache 1; }
"""
            // The PHP location is left unclosed before the cache directives and closed afterwards.
            // This places the cache directives inside the location. For sites that do not serve
            // PHP, the whole location is omitted.
            val php = if (!site.servesPhp) "" else """
                |        location ~ \.php${'$'} {
                |            try_files ${'$'}uri =404;
                |            fastcgi_pass unix:${phpSocket(e)};
                |            fastcgi_param SCRIPT_FILENAME ${'$'}document_root${'$'}fastcgi_script_name;
                |            include ${e.prefix}/etc/nginx/fastcgi_params;
            """.trimMargin() + "\n" + cached + "        }\n"
            """
                |    server {
                |        listen ${listen(site)};
                |        server_name _;
                |        root $root;
                |        index index.php index.html;
            """.trimMargin() + "\n" +
                errorPages(root).joinToString("") {
                    "        error_page $it /errores/$it.html;\n"
                } +
                bypass + """
                |        # Descargas (APK, comprimidos, imágenes de disco): con límites para que unas pocas descargas no
                |        # saturen el túnel ni el teléfono. Por visitante: 2 descargas a la vez y 20 peticiones por minuto
                |        # (con margen para gestores de descargas que reanudan). En total: 6 descargas a la vez por sitio.
                |        # Cada descarga va a 2 MB/s tras el primer mega. Cloudflare las guarda 1 día en su caché, así
                |        # que la mayoría ni siquiera llega al teléfono (al publicar una versión nueva, cambia el nombre).
                |        location ~* \.(?:apk|aab|xapk|zip|7z|rar|tar|gz|tgz|xz|bz2|zst|iso|img|exe|msi|dmg|deb|rpm|bin)${'$'} {
                |            try_files ${'$'}uri =404;
                |            limit_conn wb_dl_client 2;
                |            limit_conn wb_dl_site 6;
                |            limit_req zone=wb_dl_req burst=20 nodelay;
                |            limit_rate_after 1m;
                |            limit_rate 2m;
                |            add_header Cache-Control "public, max-age=86400";
                |            add_header Content-Disposition "attachment";
                |            add_header X-Content-Type-Options "nosniff";
                |        }
                |        # Estáticos: 7 días en la caché del navegador (las webs cambian el nombre o ponen ?v= al actualizarlos).
                |        location ~* \.(?:css|js|mjs|png|jpe?g|gif|webp|avif|svg|ico|woff2?|ttf|otf|mp4|webm|mp3)${'$'} {
                |            try_files ${'$'}uri =404;
                |            expires 7d;
                |        }
                |        location / {
                |            try_files ${'$'}uri ${'$'}uri/ $tryFallback;
                |            # Páginas (HTML): el navegador pregunta siempre si cambiaron (304 si no). Sin esto adivina
                |            # la caducidad por la fecha del archivo y puede mostrar una versión vieja durante horas.
                |            add_header Cache-Control "no-cache";
                |        }
            """.trimMargin() + "\n" + php + "    }\n"
        }

        // Emits one fastcgi_cache_path per cached site. Its directory comes from cacheDir and its
        // zone name from cacheZone, so every zone referenced by a server block has a matching
        // definition. Each zone gets 16 MB of keys, a 256 MB cap, and drops entries unused for 60
        // minutes.
        val cacheZones = sites
            .filter { (site, _) -> site.cached }
            .joinToString("") { (site, _) ->
                "    fastcgi_cache_path ${cacheDir(e, site)} levels=1:2 " +
                    "keys_zone=${cacheZone(site)}:16m max_size=256m inactive=60m use_temp_path=off;\n"
            }

        // This is the http block that the site, cache, phpMyAdmin and webmail pieces are appended
        // to. The closing "}" is added only after all of them, so every server and cache path sits
        // inside http. The client map uses the Cloudflare header when present and the connection
        // address otherwise. Keying wb_dl_site by $server_port gives each site, which has its own
        // port, its own connection cap.
        return """
            |worker_processes 2;
            |error_log ${e.logs}/nginx-error.log warn;
            |pid ${e.run}/nginx.pid;
            |
            |events {
            |    worker_connections 512;
            |}
            |
            |http {
            |    include ${e.prefix}/etc/nginx/mime.types;
            |    # mime.types de nginx no trae .mjs: sin esto salen como octet-stream y el navegador no los carga como módulo.
            |    types {
            |        text/javascript mjs;
            |        application/manifest+json webmanifest;
            |        application/vnd.android.package-archive apk;
            |    }
            |    default_type application/octet-stream;
            |    # Redirecciones relativas («/contact» → «/contact/»): sin esto nginx pone su host y su puerto interno
            |    # (puerto + 20000), que no existen ni en la red local ni por el túnel.
            |    absolute_redirect off;
            |    # Comprimir texto: la portada de una web pasa de ~90 KB a ~23 KB. Nivel 5: buen ahorro sin gastar mucha CPU.
            |    gzip on;
            |    gzip_comp_level 5;
            |    gzip_min_length 1024;
            |    gzip_vary on;
            |    gzip_proxied any;
            |    gzip_types text/css text/plain text/xml text/javascript application/javascript application/json
            |               application/xml application/rss+xml application/manifest+json image/svg+xml font/ttf font/otf;
            |    server_tokens off;
            |    access_log off;
            |    client_max_body_size 64m;
            |    client_body_temp_path ${e.tmp}/nginx/body;
            |    proxy_temp_path ${e.tmp}/nginx/proxy;
            |    fastcgi_temp_path ${e.tmp}/nginx/fastcgi;
            |    uwsgi_temp_path ${e.tmp}/nginx/uwsgi;
            |    scgi_temp_path ${e.tmp}/nginx/scgi;
            |    # Límites de descargas (ver «Descargas» en cada sitio). Todo llega desde 127.0.0.1 (el proxy de la app
            |    # y el túnel), así que el visitante real se toma de CF-Connecting-IP, que pone Cloudflare; en la red
            |    # local no existe y se usa la dirección de conexión.
            |    map ${'$'}http_cf_connecting_ip ${'$'}wb_client {
            |        ""      ${'$'}binary_remote_addr;
            |        default ${'$'}http_cf_connecting_ip;
            |    }
            |    limit_conn_zone ${'$'}wb_client zone=wb_dl_client:2m;
            |    limit_conn_zone ${'$'}server_port zone=wb_dl_site:1m;
            |    limit_req_zone ${'$'}wb_client zone=wb_dl_req:2m rate=20r/m;
            |    limit_conn_status 429;
            |    limit_req_status 429;
            |    limit_conn_log_level warn;
            |    limit_req_log_level warn;
            |
        """.trimMargin() + "\n" + cacheZones + servers + dbAdmin + webmail + "}\n"
    }

    /**
     * Each site gets its own directory, named by its id under the engine's tmp directory. Cache
     * files of different sites therefore never share a path.
     */
    fun cacheDir(e: NativeEngine, site: Site) = "${e.tmp}/nginx/cache/${site.id}"

    /**
     * nginx zone names are built from the site id with hyphens turned into underscores. For
     * example, the id "my-site" gives the zone "cache_my_site". Both fastcgi_cache and
     * fastcgi_cache_path call this, so they always agree on the name.
     */
    private fun cacheZone(site: Site) = "cache_${site.id.replace('-', '_')}"

    /**
     * Builds an Apache httpd.conf with one VirtualHost per site. PHP is handed to PHP-FPM through
     * mod_proxy_fcgi, and an optional phpMyAdmin host runs on port 8101. The default listen
     * function uses the bare port.
     */
    fun apache(
        e: NativeEngine,
        sites: List<Pair<Site, String>>,
        dbAdminRoot: String? = null,
        listen: (Site) -> String = { it.port.toString() },
    ): String {
        // Each module name becomes a line such as "LoadModule rewrite_module
        // libexec/apache2/mod_rewrite.so". The path is relative to ServerRoot, which is the engine
        // prefix.
        val modules = listOf(
            "mpm_worker", "unixd", "authz_core", "dir", "mime", "log_config",
            "rewrite", "setenvif", "headers", "alias", "proxy", "proxy_fcgi",
        ).joinToString("\n") { "LoadModule ${it}_module libexec/apache2/mod_$it.so" }

        // PHP sites get a FilesMatch block that sends .php files to the FPM socket. Static sites
        // get none, so their .php files are not executed.
        val vhosts = sites.joinToString("\n") { (site, root) ->
            val php = if (!site.servesPhp) "" else """
                |    <FilesMatch \.php${'$'}>
                |        SetHandler "proxy:unix:${phpSocket(e)}|fcgi://localhost/"
                |    </FilesMatch>
            """.trimMargin() + "\n"
            // The full listen string, which may include an address, goes to the Listen directive.
            val listenPort = listen(site)
            val port = listen(site).substringAfterLast(':')
            // Joined with "\n" and placed on a template line without a margin marker, so these
            // lines keep their own four-space indent. When no error pages exist, this becomes an
            // empty line.
            val errorDocs = errorPages(root).joinToString("\n") {
                "    ErrorDocument $it /errores/$it.html"
            }
            """
                |Listen $listenPort
                |<VirtualHost *:$port>
                |    DocumentRoot "$root"
$errorDocs
                |    <Directory "$root">
                |        Options FollowSymLinks
                |        AllowOverride All
                |        Require all granted
                |    </Directory>
            """.trimMargin() + "\n" + php + "</VirtualHost>\n"
        }

        // This host is empty unless dbAdminRoot is given. Otherwise it adds a phpMyAdmin host on
        // port 8101 with .htaccess ignored. The root is placed raw inside the DirectoryMatch
        // regex, which denies the internal directories. The FilesMatch denies config.inc.php and
        // dotfiles.
        val dbAdminVhost = if (dbAdminRoot == null) "" else """
            |Listen 8101
            |<VirtualHost *:8101>
            |    DocumentRoot "$dbAdminRoot"
            |    DirectoryIndex index.php
            |    Header always set X-Robots-Tag "noindex, nofollow"
            |    <Directory "$dbAdminRoot">
            |        Options FollowSymLinks
            |        AllowOverride None
            |        Require all granted
            |    </Directory>
            |    # Código y plantillas de phpMyAdmin: no se sirven directamente.
            |    <DirectoryMatch "^$dbAdminRoot/(libraries|templates|vendor|sql|locale|tmp)/">
            |        Require all denied
            |    </DirectoryMatch>
            |    <FilesMatch "^(config\.inc\.php|\..*)${'$'}">
            |        Require all denied
            |    </FilesMatch>
            |    <FilesMatch \.php${'$'}>
            |        SetHandler "proxy:unix:${phpSocket(e)}|fcgi://localhost/"
            |    </FilesMatch>
            |</VirtualHost>
        """.trimMargin() + "\n"

        // The worker MPM limits multiply out: ServerLimit 2 × ThreadsPerChild 25 = 50, which
        // equals MaxRequestWorkers. The root Directory denies everything, so only the site and
        // phpMyAdmin directories granted in the vhosts are served.
        return """
            |ServerRoot "${e.prefix}"
            |ServerName localhost
            |ServerTokens Prod
            |PidFile "${e.run}/httpd.pid"
            |Mutex file:${e.run} default
            |$modules
            |TypesConfig etc/apache2/mime.types
            |ErrorLog "${e.logs}/apache-error.log"
            |LogLevel warn
            |DirectoryIndex index.php index.html
            |StartServers 1
            |ServerLimit 2
            |ThreadsPerChild 25
            |MinSpareThreads 5
            |MaxSpareThreads 25
            |MaxRequestWorkers 50
            |<Directory />
            |    AllowOverride None
            |    Require all denied
            |</Directory>
            |
        """.trimMargin() + "\n" + vhosts + dbAdminVhost
    }

    /**
     * Builds the OpenLiteSpeed server config. The given user is used as both the user and the
     * group. Each site gets a listener and a virtual host that share the site id as their name.
     * The default listen function uses "*:port".
     */
    fun openLiteSpeed(
        e: NativeEngine, user: String, sites: List<Pair<Site, String>>,
        dbAdmin: Boolean = false,
        listen: (Site) -> String = { "*:${it.port}" },
    ): String {
        // This part is empty unless dbAdmin is true. Its names match DB_ADMIN_VHOST. The vhost's
        // configFile path under ols/conf/vhosts is the kind of body that openLiteSpeedDbAdmin
        // produces.
        val dbAdminListener = if (!dbAdmin) "" else """
            |listener PanelHostDbAdmin {
            |    address *:8101
            |    secure 0
            |    map PanelHostDbAdmin *
            |}
            |virtualhost PanelHostDbAdmin {
            |    vhRoot ${e.prefix}/ols
            |    configFile ${e.prefix}/ols/conf/vhosts/PanelHostDbAdmin.conf
            |    allowSymbolLink 1
            |    enableScript 1
            |    restrained 0
            |}
        """.trimMargin() + "\n"
        // Each listener maps all host names ("*") to the virtual host with the same site id. A
        // site without its own listener would therefore have no way in.
        val listeners = sites.joinToString("") { (site, _) ->
            """
                |listener ${site.id} {
                |    address ${listen(site)}
                |    secure 0
                |    map ${site.id} *
                |}
            """.trimMargin() + "\n"
        }
        // Each vhost reads its own settings from ols/conf/vhosts/<id>.conf under the engine
        // prefix, which is the layout openLiteSpeedHost writes for.
        val vhosts = sites.joinToString("") { (site, root) ->
            """
                |virtualhost ${site.id} {
                |    vhRoot $root
                |    configFile ${e.prefix}/ols/conf/vhosts/${site.id}.conf
                |    allowSymbolLink 1
                |    enableScript 1
                |    restrained 0
                |}
            """.trimMargin() + "\n"
        }
        // The phpfpm external processor is the name that the "fcgi:phpfpm" script handlers refer
        // to. Its maxConns of 6 equals pm.max_children in phpFpm. The cache module is set up
        // server-wide with enableCache 0, and each vhost overrides only its storagePath.
        return """
            |serverName PanelHost
            |# Uno por núcleo es demasiado en un móvil: con 2 basta y se reparten mejor los procesos de PHP-FPM.
            |httpdWorkers 2
            |user $user
            |group $user
            |autoRestart 1
            |mime conf/mime.properties
            |showVersionNumber 0
            |disableWebAdmin 1
            |indexFiles index.php, index.html
            |swappingDir ${e.tmp}/litespeed/swap
            |
            |errorlog ${e.logs}/litespeed-error.log {
            |    logLevel WARN
            |    debugLevel 0
            |    rollingSize 10M
            |    enableStderrLog 0
            |}
            |
            |accessLog ${e.logs}/litespeed-access.log {
            |    rollingSize 10M
            |    keepDays 3
            |}
            |
            |tuning {
            |    maxConnections 500
            |    keepAliveTimeout 5
            |    maxReqBodySize 64M
            |    enableGzipCompress 1
            |    enableBrCompress 4
            |}
            |
            |fileAccessControl {
            |    followSymbolLink 1
            |    checkSymbolLink 0
            |    requiredPermissionMask 000
            |    restrictedPermissionMask 000
            |}
            |
            |extprocessor phpfpm {
            |    type fcgi
            |    address UDS:/${phpSocket(e)}
            |    maxConns 6
            |    initTimeout 60
            |    retryTimeout 0
            |    # Sin conexión persistente: con ella cada proceso de OpenLiteSpeed retiene procesos de PHP-FPM
            |    # (solo hay 6) y las peticiones nuevas esperan hasta agotar el tiempo.
            |    persistConn 0
            |    respBuffer 0
            |    autoStart 0
            |}
            |
            |module cache {
            |    ls_enabled 1
            |    checkPrivateCache 1
            |    checkPublicCache 1
            |    maxCacheObjSize 10000000
            |    maxStaleAge 200
            |    qsCache 1
            |    reqCookieCache 1
            |    respCookieCache 1
            |    ignoreReqCacheCtrl 1
            |    ignoreRespCacheCtrl 0
            |    enableCache 0
            |    expireInSeconds 3600
            |    enablePrivateCache 0
            |    privateExpireInSeconds 3600
            |    storagePath ${e.tmp}/litespeed/cache
            |}
            |
        """.trimMargin() + "\n" + listeners + vhosts + dbAdminListener
    }

    /** OLS vhost file for phpMyAdmin. */
    fun openLiteSpeedDbAdmin(root: String): String {
        // Mirrors the nginx and Apache phpMyAdmin rules. The rewrite rules answer 403 ([F]) for
        // the internal directories, config.inc.php and any dotfile path, and .php goes to the
        // shared phpfpm handler.
        return """
        |docRoot $root
        |enableGzip 1
        |index {
        |    useServer 0
        |    indexFiles index.php
        |    autoIndex 0
        |}
        |rewrite {
        |    enable 1
        |    rules <<<END_rules
        |RewriteRule ^/?(libraries|templates|vendor|sql|locale|tmp)/ - [F]
        |RewriteRule ^/?config\.inc\.php${'$'} - [F]
        |RewriteRule (^|/)\. - [F]
        |    END_rules
        |}
        |scripthandler {
        |    add fcgi:phpfpm php
        |}
    """.trimMargin() + "\n"
    }

    /**
     * This is the same name written into the listener and virtualhost of openLiteSpeed. Code that
     * uses this constant will match that generated config.
     */
    const val DB_ADMIN_VHOST = "PanelHostDbAdmin"

    /**
     * The plugin returns at once when neither Cloudflare header is present, so requests arriving
     * directly are left alone. For requests through Cloudflare, it answers 404 to wp-login.php,
     * xmlrpc.php and admin pages. AJAX calls and admin-post.php are still let through. If the site
     * has errores/404.html (the same page errorPages looks for), that page is sent; otherwise a
     * minimal one is.
     */
    const val ADMIN_LOCAL_PLUGIN = """<?php
// PanelHost: wp-admin solo desde la red local. Se quita en la ficha del sitio en PanelHost.
if ( empty( ${'$'}_SERVER['HTTP_CF_CONNECTING_IP'] ) && empty( ${'$'}_SERVER['HTTP_CF_RAY'] ) ) {
	return;
}
${'$'}panelhost_script = basename( ${'$'}_SERVER['SCRIPT_FILENAME'] ?? '' );
if ( in_array( ${'$'}panelhost_script, array( 'wp-login.php', 'xmlrpc.php' ), true )
	|| ( is_admin() && ! wp_doing_ajax() && 'admin-post.php' !== ${'$'}panelhost_script ) ) {
	// Desde internet se responde como si no existiera: un 404 sin explicaciones.
	http_response_code( 404 );
	header( 'Content-Type: text/html; charset=utf-8' );
	header( 'Cache-Control: no-store' );
	// La página 404 propia del sitio (errores/404.html), si la tiene.
	if ( is_file( ABSPATH . 'errores/404.html' ) ) {
		readfile( ABSPATH . 'errores/404.html' );
		exit;
	}
	exit( '<!doctype html><title>404 Not Found</title><h1>Not Found</h1>' );
}
"""

    /**
     * The option is set before the activation attempt, so this runs only on the first admin_init.
     * That holds even when the litespeed-cache plugin file is not installed.
     */
    const val LSCACHE_ACTIVATOR = """<?php
// PanelHost: activa el plugin LiteSpeed Cache la primera vez que se entra al escritorio.
add_action( 'admin_init', function () {
	if ( get_option( 'panelhost_lscache_done' ) ) {
		return;
	}
	update_option( 'panelhost_lscache_done', 1 );
	if ( ! function_exists( 'activate_plugin' ) ) {
		require_once ABSPATH . 'wp-admin/includes/plugin.php';
	}
	if ( file_exists( WP_PLUGIN_DIR . '/litespeed-cache/litespeed-cache.php' ) ) {
		activate_plugin( 'litespeed-cache/litespeed-cache.php' );
	}
} );
"""

	/**
	 * With autoLoadHtaccess on, the site's .htaccess rewrite rules apply, as they do in Apache.
	 */
	fun openLiteSpeedHost(e: NativeEngine, site: Site, root: String): String {
		// The trailing margin-only line leaves a final newline, so the errorPage blocks start on
		// their own line. With no error pages, only a blank line follows. The cache storagePath
		// gives each site its own directory, and the scripthandler is added only for PHP sites.
		return """
            |docRoot $root
            |enableGzip 1
            |index {
            |    useServer 0
            |    indexFiles index.php, index.html
            |    autoIndex 0
            |}
            |rewrite {
            |    enable 1
            |    autoLoadHtaccess 1
            |}
            |""".trimMargin() +
			errorPages(root).joinToString("\n") {
				"errorPage $it {\n    url /errores/$it.html\n}"
			} + "\n" +
			"""
            |module cache {
            |    storagePath ${liteSpeedCacheDir(e, site)}
            |}
            """.trimMargin() + "\n" +
            if (site.servesPhp) "scripthandler {\n    add fcgi:phpfpm php\n}\n" else ""
	}

	/**
	 * One directory per site id under tmp/litespeed/cache, inside the server-wide storagePath set
	 * in openLiteSpeed.
	 */
	fun liteSpeedCacheDir(e: NativeEngine, site: Site) = "${e.tmp}/litespeed/cache/${site.id}"

	/**
	 * Server 1 logs in with a cookie login form, and is the default. Server 2 is the same database
	 * socket with signon auth. Its session name must equal the one in phpMyAdminLogin. A failed
	 * signon sends the user to server 1's normal login.
	 */
	fun phpMyAdmin(e: NativeEngine, secret: String): String {
		// The secret is placed inside a single-quoted PHP string as is. It must contain no single
		// quote or backslash to be stored unchanged.
		return """
        <?php
        ${'$'}cfg['blowfish_secret'] = '$secret';
        ${'$'}cfg['Servers'][1]['auth_type'] = 'cookie';
        ${'$'}cfg['Servers'][1]['host'] = 'localhost';
        ${'$'}cfg['Servers'][1]['socket'] = '${dbSocket(e)}';
        ${'$'}cfg['Servers'][1]['compress'] = false;
        ${'$'}cfg['Servers'][1]['AllowNoPassword'] = false;
        ${'$'}cfg['Servers'][1]['verbose'] = 'MariaDB';
        // Acceso automático desde la app (panelhost-login.php): mismo servidor, con la sesión que deja ese script.
        ${'$'}cfg['Servers'][2]['auth_type'] = 'signon';
        ${'$'}cfg['Servers'][2]['SignonSession'] = 'PanelHostSignon';
        ${'$'}cfg['Servers'][2]['SignonURL'] = 'index.php?server=1';
        ${'$'}cfg['Servers'][2]['LogoutURL'] = 'index.php?server=1';
        ${'$'}cfg['Servers'][2]['host'] = 'localhost';
        ${'$'}cfg['Servers'][2]['socket'] = '${dbSocket(e)}';
        ${'$'}cfg['Servers'][2]['compress'] = false;
        ${'$'}cfg['Servers'][2]['AllowNoPassword'] = false;
        ${'$'}cfg['Servers'][2]['verbose'] = 'MariaDB (PanelHost)';
        ${'$'}cfg['ServerDefault'] = 1;
        ${'$'}cfg['TempDir'] = '${e.tmp}/phpmyadmin';
        ${'$'}cfg['DefaultLang'] = 'es';
        // Sin peticiones a servidores externos: ni avisos de versión ni envío de informes de error.
        ${'$'}cfg['VersionCheck'] = false;
        ${'$'}cfg['SendErrorReports'] = 'never';
    """.trimIndent() + "\n"
	}

	/**
	 * Entrada automática a phpMyAdmin (signon) con la ficha de un solo uso que deja
	 * la app en [tokens].
	 */
	fun phpMyAdminLogin(tokens: String): String {
		// The token is reduced to letters and digits, so it cannot name a path outside the tokens
		// directory. The token file is read and deleted in one step, so it works only once, even
		// when its content is rejected. A token shorter than 32 characters, JSON without kind
		// "pma", or an exp earlier than now sends the browser back to server 1. Otherwise the
		// credentials go into a fresh signon session, and the browser opens server 2, optionally
		// at the given database.
		return """
        <?php
        // PanelHost: entra en phpMyAdmin sin escribir la contraseña, con la ficha que crea la app.
        ${'$'}token = preg_replace('/[^A-Za-z0-9]/', '', (string) (${'$'}_GET['t'] ?? ''));
        ${'$'}file = '$tokens/' . ${'$'}token;
        ${'$'}data = null;
        if (strlen(${'$'}token) >= 32 && is_file(${'$'}file)) {
            ${'$'}data = json_decode((string) file_get_contents(${'$'}file), true);
            unlink(${'$'}file);
        }
        if (!is_array(${'$'}data) || (${'$'}data['kind'] ?? '') !== 'pma' || (int) (${'$'}data['exp'] ?? 0) < time()) {
            header('Location: index.php?server=1');
            exit;
        }
        session_name('PanelHostSignon');
        session_start();
        session_regenerate_id(true);
        ${'$'}_SESSION['PMA_single_signon_user'] = (string) ${'$'}data['user'];
        ${'$'}_SESSION['PMA_single_signon_password'] = (string) ${'$'}data['password'];
        session_write_close();
        header('Location: index.php?server=2' . (empty(${'$'}data['db']) ? '' : '&db=' . rawurlencode((string) ${'$'}data['db'])));
    """.trimIndent() + "\n"
	}

	// ===== PHP-FPM and PHP =====

	fun phpFpm(e: NativeEngine): String {
		// daemonize = no keeps FPM in the foreground. listen.mode 0600 lets only the socket owner
		// connect. The dynamic pool starts 2 workers, keeps 1 to 3 idle, and never runs more than
		// 6, which matches maxConns in the OpenLiteSpeed config.
		return """
        [global]
        error_log = ${e.logs}/php-fpm-error.log
        pid = ${e.run}/php-fpm.pid
        daemonize = no

        [www]
        listen = ${phpSocket(e)}
        listen.mode = 0600
        pm = dynamic
        pm.max_children = 6
        pm.start_servers = 2
        pm.min_spare_servers = 1
        pm.max_spare_servers = 3
        catch_workers_output = yes
    """.trimIndent() + "\n"
	}

	/**
	 * The time zone is read from the JVM default when this is generated, so php.ini only follows a
	 * device zone change after it is rebuilt. The upload and post limits of 64M match
	 * client_max_body_size in nginx and maxReqBodySize in OpenLiteSpeed.
	 */
	fun phpIni(e: NativeEngine): String {
		// Both MySQL socket defaults point at dbSocket. PHP code that connects to "localhost"
		// without naming a socket therefore reaches the panel's database.
		return """
        opcache.enable=1
        opcache.memory_consumption=128
        opcache.interned_strings_buffer=16
        opcache.max_accelerated_files=10000
        opcache.revalidate_freq=2
        opcache.lockfile_path=${e.tmp}
        realpath_cache_size=4096K
        realpath_cache_ttl=600
        memory_limit=256M
        upload_max_filesize=64M
        post_max_size=64M
        sys_temp_dir=${e.tmp}
        upload_tmp_dir=${e.tmp}
        session.save_path=${e.tmp}/php-sessions
        date.timezone=${TimeZone.getDefault().id}
        mysqli.default_socket=${dbSocket(e)}
        pdo_mysql.default_socket=${dbSocket(e)}
        expose_php=Off
        ; Los errores van al registro, nunca a la página: un aviso a la vista enseña rutas del servidor y
        ; estropea descargas y respuestas JSON. Se puede cambiar en el editor de php.ini.
        display_errors=Off
        display_startup_errors=Off
        log_errors=On
        error_log=${e.logs}/php-error.log
        ; mail() y WordPress envían por el servidor de correo del panel (Stalwart), si está encendido.
        sendmail_path="${Mail.sendmailPath(e)}"
    """.trimIndent() + "\n"
	}

	/**
	 * Plantilla del php.ini: la cabecera comentada línea a línea y debajo unos
	 * ajustes sugeridos, también comentados.
	 */
	fun phpIniTemplate(header: String): String {
		// Every header line gets "; " in front, so it becomes an ini comment. For example, "A\nB"
		// gives "; A\n; B". An empty header still gives one "; " line.
		val head = header.lines().joinToString("\n") { "; $it" }
		// After trimMargin, the two leading margin-only lines become "\n\n". This leaves exactly
		// one blank line between the header and the suggested settings, which are all commented
		// out.
		return head + """
        |
        |
        |; memory_limit = 256M
        |; upload_max_filesize = 64M
        |; post_max_size = 64M
        |; max_execution_time = 30
        |; max_input_time = 60
        |; max_input_vars = 1000
        |; display_errors = Off
        |; error_reporting = E_ALL & ~E_DEPRECATED
        |; opcache.enable = 1
        |; date.timezone = ${TimeZone.getDefault().id}
    """.trimMargin() + "\n"
	}

	/**
	 * Archivos iniciales de un sitio Node.js o Python; los demás tipos no tienen.
	 */
	fun starterFiles(site: Site, text: String): Map<String, String> {
		// Escapes the text for a JavaScript template literal. Backslashes are escaped first so
		// that the ones added for backticks and "${" are not doubled. For example, "a`b" becomes
		// "a\`b", and "${x}" stays literal instead of being interpolated.
		val js = text.replace("\\", "\\\\").replace("`", "\\`").replace("\${", "\\\${")
		// Escapes the text for a single-quoted Python string, again doing backslashes before
		// quotes. For example, "it's" becomes "it\'s".
		val py = text.replace("\\", "\\\\").replace("'", "\\'")
		return when (site.server) {
			ServerType.NODE -> mapOf(
				"package.json" to """
                    {
                      "name": "${site.id.replace('_', '-')}",
                      "version": "1.0.0",
                      "private": true,
                      "scripts": {
                        "start": "node server.js"
                      }
                    }
                """.trimIndent() + "\n",
				"server.js" to """
                    const http = require('http');

                    const port = process.env.PORT || 3000;
                    http.createServer((req, res) => {
                      res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
                      res.end(`<!doctype html><meta name="viewport" content="width=device-width, initial-scale=1">` +
                        `<title>${site.name}</title><body style="font-family: system-ui, sans-serif; margin: 12vh auto; max-width: 32rem; padding: 0 1rem">` +
                        `<h1>${site.name}</h1><p>$js</p><p>Node.js ${'$'}{process.version}</p>`);
                    }).listen(port, '127.0.0.1', () => console.log(`Listening on port ${'$'}{port}`));
                """.trimIndent() + "\n",
			)
			ServerType.PYTHON -> mapOf(
				"app.py" to """
                    import os
                    import platform
                    from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

                    PAGE = ('<!doctype html><meta name="viewport" content="width=device-width, initial-scale=1">'
                            '<title>${site.name}</title><body style="font-family: system-ui, sans-serif; margin: 12vh auto; max-width: 32rem; padding: 0 1rem">'
                            '<h1>${site.name}</h1><p>$py</p><p>Python ' + platform.python_version() + '</p>').encode()


                    class Handler(BaseHTTPRequestHandler):
                        def do_GET(self):
                            self.send_response(200)
                            self.send_header('Content-Type', 'text/html; charset=utf-8')
                            self.end_headers()
                            self.wfile.write(PAGE)


                    port = int(os.environ.get('PORT', 8000))
                    print(f'Listening on port {port}', flush=True)
                    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
                """.trimIndent() + "\n",
				"requirements.txt" to "",
			)
			else -> emptyMap()
		}
	}

	/**
	 * Plugin de WordPress para entrar al escritorio con una ficha de un solo uso
	 * que deja la app en [tokens]; solo vale para el sitio [siteId] y sin pasar por Cloudflare.
	 */
	fun wpAutologinPlugin(tokens: String, siteId: String): String {
		// Does nothing unless the panelhost_login query parameter is present. The token file is
		// consumed only for requests that carry neither Cloudflare header, so a token sent through
		// the tunnel is never read or deleted. The data must have kind "wp", this siteId and an
		// unexpired exp; otherwise the request ends with a 403. The login goes to the lowest-ID
		// administrator. If there is none, the browser is still redirected, but without a login.
		return """<?php
// PanelHost: acceso automático al escritorio desde la app (ficha de un solo uso, solo desde el móvil o la red local).
if ( empty( ${'$'}_GET['panelhost_login'] ) ) {
	return;
}
add_action( 'init', function () {
	${'$'}token = preg_replace( '/[^A-Za-z0-9]/', '', (string) ${'$'}_GET['panelhost_login'] );
	${'$'}file  = '$tokens/' . ${'$'}token;
	${'$'}local = empty( ${'$'}_SERVER['HTTP_CF_CONNECTING_IP'] ) && empty( ${'$'}_SERVER['HTTP_CF_RAY'] );
	${'$'}data  = null;
	if ( ${'$'}local && strlen( ${'$'}token ) >= 32 && is_file( ${'$'}file ) ) {
		${'$'}data = json_decode( (string) file_get_contents( ${'$'}file ), true );
		unlink( ${'$'}file );
	}
	if ( ! is_array( ${'$'}data ) || ( ${'$'}data['kind'] ?? '' ) !== 'wp' || ( ${'$'}data['site'] ?? '' ) !== '$siteId' || (int) ( ${'$'}data['exp'] ?? 0 ) < time() ) {
		wp_die( 'El acceso automático caducó o no es válido. Vuelve a pulsarlo en PanelHost.', 'PanelHost', array( 'response' => 403 ) );
	}
	${'$'}admins = get_users( array( 'role' => 'administrator', 'orderby' => 'ID', 'order' => 'ASC', 'number' => 1, 'fields' => 'ID' ) );
	if ( ${'$'}admins ) {
		wp_set_current_user( (int) ${'$'}admins[0] );
		wp_set_auth_cookie( (int) ${'$'}admins[0], false, is_ssl() );
	}
	nocache_headers();
	wp_safe_redirect( admin_url() );
	exit;
}, 1 );
"""
	}

	/** `wp-config.php` de un sitio WordPress; [salt] da un valor nuevo para cada clave. */
	fun wpConfig(dbName: String, dbPassword: String, salt: () -> String): String {
		// salt is called once per key, so it is called eight times, and each key gets its own
		// value. Each value and the password are placed in single-quoted PHP strings as is.
		val keys = listOf(
			"AUTH_KEY", "SECURE_AUTH_KEY", "LOGGED_IN_KEY", "NONCE_KEY",
			"AUTH_SALT", "SECURE_AUTH_SALT", "LOGGED_IN_SALT", "NONCE_SALT",
		).joinToString("\n") { "define( '$it', '${salt()}' );" }
		// The database user is the same as the database name. When X-Forwarded-Proto is https,
		// HTTPS is set to "on". WP_HOME and WP_SITEURL are then built from the Host header on
		// every request, so the same install answers under any host name, whether reached over the
		// tunnel or on the local network.
		return """
            |<?php
            |define( 'DB_NAME', '$dbName' );
            |define( 'DB_USER', '$dbName' );
            |define( 'DB_PASSWORD', '$dbPassword' );
            |define( 'DB_HOST', 'localhost' );
            |define( 'DB_CHARSET', 'utf8mb4' );
            |define( 'DB_COLLATE', '' );
            |
            |$keys
            |
            |${'$'}table_prefix = 'wp_';
            |
            |// Detrás de un túnel el visitante entra por HTTPS aunque al servidor le llegue HTTP.
            |if ( ( ${'$'}_SERVER['HTTP_X_FORWARDED_PROTO'] ?? '' ) === 'https' ) {
            |    ${'$'}_SERVER['HTTPS'] = 'on';
            |}
            |if ( isset( ${'$'}_SERVER['HTTP_HOST'] ) ) {
            |    ${'$'}wb_scheme = ( ${'$'}_SERVER['HTTPS'] ?? '' ) === 'on' ? 'https://' : 'http://';
            |    define( 'WP_HOME', ${'$'}wb_scheme . ${'$'}_SERVER['HTTP_HOST'] );
            |    define( 'WP_SITEURL', ${'$'}wb_scheme . ${'$'}_SERVER['HTTP_HOST'] );
            |}
            |define( 'FS_METHOD', 'direct' );
            |define( 'WP_DEBUG', false );
            |
            |if ( ! defined( 'ABSPATH' ) ) {
            |    define( 'ABSPATH', __DIR__ . '/' );
            |}
            |require_once ABSPATH . 'wp-settings.php';
        """.trimMargin() + "\n"
	}

	/**
	 * Returns the file name paired with its content. PHP sites get index.php, which shows the
	 * escaped SERVER_SOFTWARE and the PHP version after the server label. Static sites get a plain
	 * index.html. The working and server texts are inserted as is.
	 */
	fun defaultIndex(site: Site, working: String, server: String): Pair<String, String> {
		// servesPhp is the same flag that decides the PHP location and try_files fallback in
		// nginx. This keeps the starter page in line with how the site is served.
		return if (site.servesPhp) {
			"index.php" to """
            <!doctype html>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>${site.name}</title>
            <body style="font-family: system-ui, sans-serif; margin: 12vh auto; max-width: 32rem; padding: 0 1rem">
            <h1>${site.name}</h1>
            <p>$working</p>
            <p>$server: <?= htmlspecialchars(${'$'}_SERVER['SERVER_SOFTWARE'] ?? '') ?> · PHP <?= PHP_VERSION ?></p>
        """.trimIndent() + "\n"
		} else {
			"index.html" to """
            <!doctype html>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>${site.name}</title>
            <body style="font-family: system-ui, sans-serif; margin: 12vh auto; max-width: 32rem; padding: 0 1rem">
            <h1>${site.name}</h1>
            <p>$working</p>
        """.trimIndent() + "\n"
		}
	}
}
