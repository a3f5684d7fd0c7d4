/*
 * Sets up and runs the mail service: it builds the mail server's start command and its admin CLI
 * line, newline-delimited JSON plans that configure the server, the webmail PHP config, a PHP
 * sendmail script and the Worker script. Plans go through `cli` against the local API on API_PORT,
 * and `basePlan` is meant to run while `basePending` is true, followed by `markBaseDone`. Outgoing
 * test mail and inbound mail both pass through `deliver`, which speaks SMTP to the local server on
 * SMTP_PORT. `applyInbound` keeps one HTTP receiver in shared state, which it starts, stops or
 * restarts whenever the token or the domain list changes.
 */
package dev.gna.wbpanel.hosting

import dev.gna.wbpanel.engine.NativeEngine

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Correo de PanelHost: Stalwart como servidor de correo y Roundcube como webmail.
 * Las cuentas se gestionan con stalwart-cli sobre la API local de Stalwart; el correo
 * entrante llega por el Worker de Cloudflare Email Routing y el saliente sale por el
 * relay configurado o directo a los MX.
 */
object Mail {
  const val WEBMAIL_PORT = 8102
  const val SMTP_PORT = 1025
  const val SUBMISSION_PORT = 1587
  const val IMAP_PORT = 1143

  /** API HTTP de Stalwart; en modo recovery escucha en este puerto. */
  const val API_PORT = 8027

  /**
   * The same admin user name goes into both the recovery admin variable in `command` and the
   * `--user` flag in `cli`, so the CLI authenticates as the account that `command` defines.
   */
  private const val ADMIN = "admin"

  /**
   * Both the server binary and the webmail entry point must exist; if either is missing, the
   * service counts as not installed.
   */
  fun installed(e: NativeEngine): Boolean =
    File(e.prefix, "stalwart/bin/stalwart").isFile && File(e.prefix, "roundcube/index.php").isFile

  /**
   * All mail state sits under the engine's data directory, while the JSON config goes under the
   * conf directory and the webmail code under the install prefix.
   */
  fun dataDir(e: NativeEngine) = File(e.data, "mail")
  fun storeDir(e: NativeEngine) = File(dataDir(e), "stalwart")
  fun configFile(e: NativeEngine) = File(e.conf, "stalwart.json")
  fun roundcubeDir(e: NativeEngine) = File(e.prefix, "roundcube")
  fun roundcubeData(e: NativeEngine) = File(dataDir(e), "roundcube")

  /** Versión del despliegue base: se aplica una vez por versión, marcada con un
   *  fichero en el directorio de datos. */
  private const val BASE_VERSION = 1

  /**
   * The version number is part of the file name, so raising BASE_VERSION points to a new marker
   * and makes `basePending` true again, e.g. version 2 checks `.base-2`.
   */
  private fun baseMarker(e: NativeEngine) = File(dataDir(e), ".base-$BASE_VERSION")

  /**
   * The base plan counts as pending whenever the marker is not a regular file, including when the
   * mail data directory itself does not exist.
   */
  fun basePending(e: NativeEngine) = !baseMarker(e).isFile

  fun markBaseDone(e: NativeEngine) {
    // Only the file's existence matters; its content is ignored.
    baseMarker(e).writeText("ok")
  }

  /** Config mínima: solo la ruta del almacén RocksDb; el resto llega por planes. */
  fun configJson(e: NativeEngine): String =
    JSONObject()
      .put("@type", "RocksDb")
      .put("path", "${storeDir(e).path}/")
      .toString()

  /**
   * The program runs through the bundled `ld-glibc` loader with the prefix's glibc libraries, and
   * each path is single-quoted for the shell.
   */
  private fun glibc(e: NativeEngine, program: String) =
    "ld-glibc --library-path '${e.prefix}/glibc/lib' '${e.prefix}/stalwart/bin/$program'"

  /** Arranque de Stalwart; en modo recovery abre la API en API_PORT con el admin de
   *  recuperación. */
  fun command(e: NativeEngine, c: MailConfig, recovery: Boolean): String {
    // The trailing space keeps the variables apart from the `exec` that follows them in the
    // concatenated command.
    val recoveryEnv =
      if (recovery) "STALWART_RECOVERY_MODE=1 STALWART_RECOVERY_MODE_PORT=$API_PORT " else ""
    // The working directory is the mail data dir, and `exec` replaces the shell with the server
    // process so that it receives the shell's signals directly.
    return "cd '${dataDir(e)}' && " +
      "SSL_CERT_FILE='${e.prefix}/etc/tls/cert.pem' " +
      "STALWART_RECOVERY_ADMIN='$ADMIN:${c.adminSecret}' " +
      "$recoveryEnv" +
      "exec ${glibc(e, "stalwart")} --config '${configFile(e)}'"
  }

  /** Línea de stalwart-cli contra la API local, autenticada como admin. */
  fun cli(e: NativeEngine, c: MailConfig, args: String): String =
    "SSL_CERT_FILE='${e.prefix}/etc/tls/cert.pem' " +
      "${glibc(e, "stalwart-cli")} --url http://127.0.0.1:$API_PORT " +
      "--user $ADMIN --password '${c.adminSecret}' --no-color $args"

  /**
   * One JSON object per line: each plan is a newline-joined list of these lines with a final
   * newline.
   */
  internal fun line(o: JSONObject) = o.toString()

  private fun set(vararg values: String): JSONObject =
    JSONObject().also { o -> values.forEach { o.put(it, true) } }

  /** Expresión de Stalwart: casos if/then numerados y un valor `else`. */
  private fun expr(value: String, vararg cases: Pair<String, String>): JSONObject =
    JSONObject()
      .put("else", value)
      .put(
        "match",
        JSONObject().also { m ->
          cases.forEachIndexed { i, (cond, then) ->
            m.put("$i", JSONObject().put("if", cond).put("then", then))
          }
        },
      )

  /** Plan base: resolver DNS, listeners, relaying, AUTH, IMAP y trazas. */
  fun basePlan(): String =
    listOf(
        JSONObject()
          .put("@type", "update")
          .put("object", "DnsResolver")
          .put(
            "value",
            JSONObject()
              .put("@type", "Cloudflare")
              .put("useTls", false)
              .put("attempts", 2)
              .put("timeout", 5000)
              .put("tcpOnError", true)
              .put("enableEdns", true)
              .put("maxConcurrentRequests", 2)
              .put("preserveIntermediates", true),
          ),
        // matchOn por nombre: reconcilia los listeners sin duplicarlos.
        JSONObject()
          .put("@type", "reconcile")
          .put("object", "NetworkListener")
          .put("matchOn", JSONArray(listOf("name")))
          .put(
            "value",
            JSONObject()
              .put(
                "smtp",
                JSONObject()
                  .put("name", "panelhost-smtp")
                  .put("bind", set("127.0.0.1:$SMTP_PORT"))
                  .put("protocol", "smtp")
                  .put("implicitTls", false),
              )
              .put(
                "sub",
                JSONObject()
                  .put("name", "panelhost-submission")
                  .put("bind", set("127.0.0.1:$SUBMISSION_PORT"))
                  .put("protocol", "smtp")
                  .put("implicitTls", false),
              )
              .put(
                "imap",
                JSONObject()
                  .put("name", "panelhost-imap")
                  .put("bind", set("127.0.0.1:$IMAP_PORT"))
                  .put("protocol", "imap")
                  .put("implicitTls", false),
              )
              .put(
                "http",
                JSONObject()
                  .put("name", "panelhost-http")
                  .put("bind", set("127.0.0.1:$API_PORT"))
                  .put("protocol", "http")
                  .put("implicitTls", false),
              ),
          ),
        // Relaying solo para usuarios autenticados o desde 127.0.0.1.
        JSONObject()
          .put("@type", "update")
          .put("object", "MtaStageRcpt")
          .put(
            "value",
            JSONObject().put(
              "allowRelaying",
              expr("!is_empty(authenticated_as) || remote_ip == '127.0.0.1'"),
            ),
          ),
        // AUTH obligatorio, con PLAIN y LOGIN, solo en el puerto de envío.
        JSONObject()
          .put("@type", "update")
          .put("object", "MtaStageAuth")
          .put(
            "value",
            JSONObject()
              .put("require", expr("local_port == $SUBMISSION_PORT"))
              .put(
                "saslMechanisms",
                expr("false", "local_port == $SUBMISSION_PORT" to "[plain, login]"),
              ),
          ),
        // Login en texto plano por IMAP: el listener solo escucha en 127.0.0.1.
        JSONObject()
          .put("@type", "update")
          .put("object", "Imap")
          .put("value", JSONObject().put("allowPlainTextAuth", true)),
        // El Tracer se recrea con una única salida a stdout.
        JSONObject()
          .put("@type", "destroy")
          .put("object", "Tracer")
          .put("value", JSONObject()),
        JSONObject()
          .put("@type", "create")
          .put("object", "Tracer")
          .put(
            "value",
            JSONObject().put(
              "out",
              JSONObject()
                .put("@type", "Stdout")
                .put("enable", true)
                .put("level", "info")
                .put("ansi", false)
                .put("buffered", false)
                .put("events", JSONObject())
                .put("eventsPolicy", "exclude"),
            ),
          ),
      )
      .joinToString("\n") { line(it) } + "\n"

  /** Dominios, relay y enrutado saliente; ReloadSettings al final aplica los cambios. */
  fun settingsPlan(c: MailConfig): String {
    // Operations are added in order, and the reload action must stay last so that it sees every
    // change made before it.
    val lines = mutableListOf<JSONObject>()
    // With no domains, the plan has no Domain upsert and no default hostname; only the relay
    // route, the outbound strategy and the reload are sent.
    if (c.domains.isNotEmpty()) {
      // Hostname por defecto: mail.<primer dominio>.
      lines +=
        JSONObject()
          .put("@type", "upsert")
          .put("object", "Domain")
          .put("matchOn", JSONArray(listOf("name")))
          .put("value", JSONObject().also { o -> c.domains.forEachIndexed { i, d -> o.put("d$i", JSONObject().put("name", d)) } })
      // `#d0` refers to the key `d0` from the upsert above, which is always the first configured
      // domain; with domains `a.org, b.org` the hostname becomes `mail.a.org` and the default
      // domain is `a.org`.
      lines +=
        JSONObject()
          .put("@type", "update")
          .put("object", "SystemSettings")
          .put("value", JSONObject().put("defaultHostname", "mail.${c.domains.first()}").put("defaultDomainId", "#d0"))
    }
    // The relay route exists only when relaying is on, and the strategy below names the route
    // `'relay'` only in that same case.
    if (c.relaying) {
      // A blank relay user sends `authUsername` as JSON null and `authSecret` of type None;
      // otherwise the password goes in as a Value secret. Implicit TLS is on only when
      // relaySecurity equals "tls".
      lines +=
        JSONObject()
          .put("@type", "upsert")
          .put("object", "MtaRoute")
          .put("matchOn", JSONArray(listOf("name")))
          .put(
            "value",
            JSONObject().put(
              "r",
              JSONObject()
                .put("@type", "Relay")
                .put("name", "relay")
                .put("host", c.relayHost)
                .put("port", c.relayPort)
                .put("implicitTls", c.relaySecurity == "tls")
                .put("protocol", "smtp")
                .put("allowInvalidCerts", false)
                .put("authUsername", c.relayUser.ifBlank { null } ?: JSONObject.NULL)
                .put(
                  "authSecret",
                  if (c.relayUser.isBlank()) JSONObject().put("@type", "None")
                  else JSONObject().put("@type", "Value").put("secret", c.relayPassword),
                ),
            ),
          )
    }
    // For relaying, `expr` yields
    // `{"else":"'relay'","match":{"0":{"if":"is_local_domain(rcpt_domain)","then":"'local'"}}}`:
    // local domains stay local and the rest go to the relay, or to `'mx'` when relaying is off.
    lines +=
      JSONObject()
        .put("@type", "update")
        .put("object", "MtaOutboundStrategy")
        .put("value", JSONObject().put("route", expr(if (c.relaying) "'relay'" else "'mx'", "is_local_domain(rcpt_domain)" to "'local'")))
    // A ReloadSettings action makes the server apply the preceding changes.
    lines += JSONObject().put("@type", "create").put("object", "Action").put("value", JSONObject().put("a", JSONObject().put("@type", "ReloadSettings")))
    // The trailing newline ends the last operation line in the same way as the other plans.
    return lines.joinToString("\n") { line(it) } + "\n"
  }

  /** Dominio y buzón; matchOn evita duplicados si se recrea. */
  fun mailboxPlan(local: String, domain: String, password: String): String =
    listOf(
        JSONObject()
          .put("@type", "upsert")
          .put("object", "Domain")
          .put("matchOn", JSONArray(listOf("name")))
          .put("value", JSONObject().put("d", JSONObject().put("name", domain))),
        JSONObject()
          .put("@type", "upsert")
          .put("object", "Account")
          .put("matchOn", JSONArray(listOf("name", "domainId")))
          .put(
            "value",
            JSONObject().put(
              "a",
              JSONObject()
                .put("@type", "User")
                .put("name", local)
                .put("domainId", "#d")
                .put("credentials", JSONObject().put("0", JSONObject().put("@type", "Password").put("secret", password))),
            ),
          ),
      )
      .joinToString("\n") { line(it) } + "\n"

  /**
   * Reads CLI output line by line; any line that is not a JSON object is dropped by `runCatching`,
   * so headers or messages mixed into the output are skipped.
   */
  fun parseMailboxes(output: String): List<Mailbox> =
    output.lines()
      .mapNotNull { runCatching { JSONObject(it.trim()) }.getOrNull() }
      .mapNotNull { o ->
        // Solo las cuentas con una dirección de correo completa.
        val address = o.optString("emailAddress")
        // An account whose `emailAddress` is missing becomes an empty string and is dropped; the
        // result is sorted by address.
        if ('@' in address) Mailbox(o.optString("id"), address) else null
      }
      .sortedBy { it.address }

  /**
   * Escapes backslashes before quotes so that the backslashes added for quotes are not doubled,
   * e.g. `a\b'c` becomes `'a\\b\'c'` as a PHP string literal.
   */
  private fun quote(s: String) = "'${s.replace("\\", "\\\\").replace("'", "\\'")}'"

  /**
   * Produces the whole webmail PHP config file: IMAP and SMTP point to the local listeners, SMTP
   * logs in with the user's own credentials (`%u`, `%p`), and with no domains the username and
   * mail domains are empty strings.
   */
  fun roundcubeConfig(e: NativeEngine, c: MailConfig): String {
    // The SQLite database, temp and log directories all sit under the mail data dir, separate from
    // the webmail code under the prefix.
    val data = roundcubeData(e)
    return """
            |<?php
            |// Lo escribe PanelHost cada vez que aplica la configuración: los cambios hechos a mano se pierden.
            |${'$'}config = [];
            |${'$'}config['db_dsnw'] = ${quote("sqlite:///" + data.path + "/roundcube.db?mode=0640")};
            |${'$'}config['imap_host'] = ${quote("127.0.0.1:$IMAP_PORT")};
            |${'$'}config['smtp_host'] = ${quote("127.0.0.1:$SUBMISSION_PORT")};
            |${'$'}config['smtp_user'] = '%u';
            |${'$'}config['smtp_pass'] = '%p';
            |${'$'}config['username_domain'] = ${quote(c.domains.firstOrNull() ?: "")};
            |${'$'}config['mail_domain'] = ${quote(c.domains.firstOrNull() ?: "")};
            |${'$'}config['des_key'] = ${quote(c.desKey)};
            |${'$'}config['temp_dir'] = ${quote(data.path + "/temp/")};
            |${'$'}config['log_dir'] = ${quote(data.path + "/logs/")};
            |${'$'}config['product_name'] = 'PanelHost Correo';
            |${'$'}config['plugins'] = ['archive', 'zipdownload', 'markasjunk'];
            |${'$'}config['language'] = 'es_ES';
            |${'$'}config['skin'] = 'elastic';
            |${'$'}config['enable_installer'] = false;
            |${'$'}config['session_lifetime'] = 60;
            |${'$'}config['max_message_size'] = '25M';
        """.trimMargin() + "\n"
  }

  /** sendmail para PHP: lee el mensaje de la entrada estándar y lo entrega por SMTP a
   *  Stalwart. */
  val SENDMAIL_PHP = """<?php
// sendmail de PanelHost: entrega el correo de PHP a Stalwart (127.0.0.1:1025).
${'$'}raw = str_replace(["\r\n", "\r"], "\n", stream_get_contents(STDIN));
[${'$'}head, ${'$'}body] = array_pad(explode("\n\n", ${'$'}raw, 2), 2, '');
${'$'}head = preg_replace('/\n[ \t]+/', ' ', ${'$'}head);
${'$'}from = null; ${'$'}to = [];
${'$'}args = array_slice(${'$'}argv, 1);
for (${'$'}i = 0; ${'$'}i < count(${'$'}args); ${'$'}i++) {
    ${'$'}a = ${'$'}args[${'$'}i];
    if (${'$'}a === '-f' && isset(${'$'}args[${'$'}i + 1])) { ${'$'}from = ${'$'}args[++${'$'}i]; }
    elseif (str_starts_with(${'$'}a, '-f')) { ${'$'}from = substr(${'$'}a, 2); }
    elseif (${'$'}a !== '' && ${'$'}a[0] !== '-') { ${'$'}to[] = ${'$'}a; }
}
${'$'}keep = [];
foreach (explode("\n", ${'$'}head) as ${'$'}h) {
    if (preg_match('/^(To|Cc|Bcc):(.*)${'$'}/i', ${'$'}h, ${'$'}m)) {
        preg_match_all('/[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+/', ${'$'}m[2], ${'$'}found);
        ${'$'}to = array_merge(${'$'}to, ${'$'}found[0]);
        if (strcasecmp(${'$'}m[1], 'Bcc') === 0) continue;
    }
    if (${'$'}from === null && preg_match('/^From:.*?([A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+)/i', ${'$'}h, ${'$'}m)) ${'$'}from = ${'$'}m[1];
    ${'$'}keep[] = ${'$'}h;
}
${'$'}to = array_values(array_unique(${'$'}to));
if (!${'$'}to) { fwrite(STDERR, "sendmail: sin destinatarios\n"); exit(1); }
${'$'}s = @fsockopen('127.0.0.1', 1025, ${'$'}errno, ${'$'}err, 10);
if (!${'$'}s) { fwrite(STDERR, "sendmail: el servidor de correo no responde (${'$'}err)\n"); exit(75); }
${'$'}read = function () use (${'$'}s) { ${'$'}r = ''; do { ${'$'}l = fgets(${'$'}s); ${'$'}r .= ${'$'}l; } while (${'$'}l !== false && isset(${'$'}l[3]) && ${'$'}l[3] === '-'); return ${'$'}r; };
${'$'}cmd = function (${'$'}c, ${'$'}ok) use (${'$'}s, ${'$'}read) {
    if (${'$'}c !== null) fwrite(${'$'}s, ${'$'}c . "\r\n");
    ${'$'}r = ${'$'}read();
    if (strncmp(${'$'}r, ${'$'}ok, 3) !== 0) { fwrite(STDERR, "sendmail: " . trim(${'$'}r) . "\n"); exit(1); }
};
${'$'}cmd(null, '220');
${'$'}cmd('EHLO localhost', '250');
${'$'}cmd('MAIL FROM:<' . (${'$'}from ?? 'www-data@localhost') . '>', '250');
foreach (${'$'}to as ${'$'}r) ${'$'}cmd("RCPT TO:<${'$'}r>", '250');
${'$'}cmd('DATA', '354');
${'$'}msg = implode("\n", ${'$'}keep) . "\n\n" . ${'$'}body;
${'$'}msg = preg_replace('/^\./m', '..', ${'$'}msg);
fwrite(${'$'}s, str_replace("\n", "\r\n", rtrim(${'$'}msg, "\n")) . "\r\n.\r\n");
${'$'}cmd(null, '250');
fwrite(${'$'}s, "QUIT\r\n");
fclose(${'$'}s);
"""

  /**
   * The sendmail script lives in the conf dir; `sendmailPath` runs it with the prefix's PHP, and
   * `-n` makes it ignore any php.ini.
   */
  fun sendmailFile(e: NativeEngine) = File(e.conf, "sendmail.php")

  /** sendmail_path de PHP, con rutas absolutas al binario y al script. */
  fun sendmailPath(e: NativeEngine): String =
    "${e.prefix}/bin/php -n ${sendmailFile(e).path}"

  /** Entrega por SMTP a Stalwart; null si se aceptó, si no la respuesta de error. */
  fun deliver(from: String, to: List<String>, raw: ByteArray): String? {
    // `use` closes the socket on every return path, including errors and exceptions.
    Socket().use { socket ->
      socket.connect(InetSocketAddress("127.0.0.1", SMTP_PORT), 5000)
      // Any read that blocks longer than 30 s throws; the inbound receiver catches this and
      // answers with a temporary error.
      socket.soTimeout = 30_000
      // ISO-8859-1 maps each byte to one char and back, so commands and replies pass through
      // without decoding errors.
      val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
      // Output is buffered, so `command` flushes after each line, and the message body is flushed
      // by the "." command.
      val out = socket.getOutputStream().buffered()

      // Sends one command line and reads the full reply; the result is null when the reply begins
      // with the expected code, and the reply text otherwise.
      fun command(c: String, ok: String): String? {
        out.write("$c\r\n".toByteArray(Charsets.ISO_8859_1))
        out.flush()
        val reply = reply(reader)
        return if (reply.startsWith(ok)) null else reply
      }

      // Each step returns null on success, so `?:` moves to the next step; the first non-null
      // reply stops the chain and becomes the result.
      return when {
        // Anything other than a 220 greeting, including a closed connection ("451 sin respuesta"),
        // ends the exchange before EHLO.
        !reply(reader).startsWith("220") -> "451 el servidor de correo no responde"
        else ->
          command("EHLO panelhost", "250")
            ?: command("MAIL FROM:<${from.filter { it > ' ' && it != '<' && it != '>' }}>", "250")
            ?: to.firstNotNullOfOrNull {
              command("RCPT TO:<${it.filter { c -> c > ' ' && c != '<' && c != '>' }}>", "250")
            }
            ?: command("DATA", "354")
            ?: run {
              // Dot-stuffing al inicio de línea y LF sueltos convertidos a CRLF.
              var atLineStart = true
              // The body goes out byte by byte, so encoding and binary content are left unchanged
              // apart from line endings and leading dots.
              for (i in raw.indices) {
                // A dot at the start of a line is doubled so that the server does not read it as
                // the end of data, e.g. `a\n.b` is sent as `a\r\n..b`.
                if (atLineStart && raw[i] == '.'.code.toByte()) out.write('.'.code)
                // A bare LF gets a CR inserted before it, while an existing CRLF is left alone; at
                // index 0 there is no previous byte, so a leading LF always gets one.
                if (raw[i] == '\n'.code.toByte() && (i == 0 || raw[i - 1] != '\r'.code.toByte()))
                  out.write('\r'.code)
                out.write(raw[i].toInt())
                // After a LF the next byte starts a new line; this also decides whether a CRLF
                // must be added at the end.
                atLineStart = raw[i] == '\n'.code.toByte()
              }
              // If the message does not end with a newline, a CRLF is added so that the "."
              // terminator stands on its own line; an empty message adds nothing.
              if (!atLineStart) out.write("\r\n".toByteArray())
              // The result of the end-of-data command is the delivery outcome, and any failure of
              // QUIT is swallowed so that it cannot change that outcome.
              command(".", "250").also { runCatching { command("QUIT", "221") } }
            }
      }
    }
  }

  /**
   * Collects one SMTP reply, which may span several lines, e.g. `250-a` and `250-b` followed by
   * `250 ok` join into a single reply that starts with 250.
   */
  private fun reply(reader: BufferedReader): String {
    val sb = StringBuilder()
    do {
      // A closed stream returns a 451 text instead of throwing, so callers see it as a temporary
      // failure.
      val l = reader.readLine() ?: return "451 sin respuesta"
      sb.append(l).append('\n')
    } while (l.length > 3 && l[3] == '-')
    // Trimming removes the final newline; lines inside a multi-line reply stay separated by `\n`.
    return sb.toString().trim()
  }

  /** Mensaje de prueba en texto plano. */
  fun testMessage(from: String, to: String): ByteArray =
    ("From: PanelHost <$from>\r\n" +
      "To: <$to>\r\n" +
      "Subject: Prueba de correo de PanelHost\r\n" +
      "Date: ${SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(Date())}\r\n" +
      "Message-ID: <${System.currentTimeMillis()}.panelhost@${from.substringAfter('@')}>\r\n" +
      "MIME-Version: 1.0\r\n" +
      "Content-Type: text/plain; charset=utf-8\r\n" +
      "Content-Transfer-Encoding: 8bit\r\n" +
      "\r\n" +
      "Si lees esto, el correo de PanelHost funciona.\r\n")
      .toByteArray(Charsets.UTF_8)

  /** Código del Worker de Cloudflare Email Routing que envía el correo al receptor. */
  val WORKER = """// PanelHost: recibe el correo de Cloudflare Email Routing y lo entrega a PanelHost por el túnel.
// Variables del Worker: PANELHOST_URL (https://<nombre del túnel>/inbound), PANELHOST_TOKEN (secreto)
// y, opcional, FALLBACK (una dirección verificada a la que reenviar si el móvil no responde).
export default {
  async email(message, env) {
    const raw = await new Response(message.raw).arrayBuffer();
    try {
      const res = await fetch(env.PANELHOST_URL, {
        method: 'POST',
        headers: {
          'Authorization': `Bearer ${'$'}{env.PANELHOST_TOKEN}`,
          'X-Mail-From': message.from,
          'X-Mail-To': message.to,
          'Content-Type': 'message/rfc822',
        },
        body: raw,
      });
      if (res.ok) return;
      const reason = await res.text();
      console.log('PanelHost respondió', res.status, reason);
      // 422: el buzón no existe o el servidor lo rechazó para siempre.
      if (res.status === 422) return message.setReject(reason || 'Buzón desconocido');
    } catch (err) {
      console.log('PanelHost no responde', String(err));
    }
    if (env.FALLBACK) return message.forward(env.FALLBACK);
    message.setReject('Buzón no disponible temporalmente, inténtalo más tarde');
  },
};
"""

  /** Receptor del correo que envía el Worker: recibe el POST con el mensaje y lo
   *  entrega por SMTP a Stalwart. */
  const val INBOUND_PORT = 8026
  /**
   * 30 shifted left by 20 is 30 × 1,048,576 = 31,457,280 bytes, the largest inbound body accepted.
   */
  private const val MAX_INBOUND = 30L shl 20

  /**
   * The receiver and the key it was started with are shared state, read and written only inside
   * the synchronized `applyInbound`.
   */
  private var inboundServer: ApplicationEngine? = null
  private var inboundKey: String? = null

  /** Sigue al estado: arranca, para o reinicia el receptor según haya o no config. */
  @Synchronized
  fun applyInbound(config: MailConfig?) {
    // The key captures everything the receiver depends on, e.g. token `t` and domains `a.org,
    // b.org` give `t|a.org,b.org`; null means no config.
    val key = config?.let { "${it.inboundToken}|${it.domains.joinToString(",")}" }
    // Nothing is done when the key is unchanged and either there is no config or a receiver is
    // already running, so repeated calls with the same state never restart the server.
    if (key == inboundKey && (key == null || inboundServer != null)) return
    // The old receiver is stopped (500 ms grace, 2000 ms timeout) before the new one binds,
    // because both use the same port.
    inboundServer?.stop(500, 2000)
    inboundServer = null
    inboundKey = key
    if (config == null) return
    // The token and domains are copied when the receiver starts, so the routes keep these values
    // until `applyInbound` restarts it with a new key.
    val token = config.inboundToken.toByteArray()
    // Domains are lowercased here and recipients below, so the match ignores case.
    val domains = config.domains.map { it.lowercase() }

    // Binds to localhost only; `start(false)` returns without waiting, so the synchronized call
    // does not block.
    inboundServer =
      embeddedServer(
        CIO,
        port = INBOUND_PORT,
        host = "127.0.0.1",
      ) {
        routing {
          post("/inbound") {
            // Only the "Bearer " prefix is removed, and without it the whole header value is
            // compared with the token; a missing header becomes an empty value.
            val auth = call.request.header(io.ktor.http.HttpHeaders.Authorization).orEmpty()
              .removePrefix("Bearer ").toByteArray()
            if (!MessageDigest.isEqual(auth, token)) {
              call.respondText("token", status = HttpStatusCode.Unauthorized); return@post
            }
            val from = call.request.header("X-Mail-From").orEmpty().trim()
            // X-Mail-To may carry several addresses separated by commas; empty entries are
            // dropped.
            val to = call.request.header("X-Mail-To").orEmpty()
              .split(',').map { it.trim() }.filter { it.isNotEmpty() }
            // Solo se aceptan destinatarios de los dominios configurados.
            val accepted = to.isNotEmpty() && to.all { rcpt ->
              val l = rcpt.lowercase()
              domains.any { d -> l.endsWith("@$d") || l.endsWith(".$d") }
            }
            if (!accepted) {
              call.respondText("destinatario", status = HttpStatusCode.BadRequest); return@post
            }
            // The body is read in 64 KiB chunks instead of all at once, so reading can stop once
            // the limit is passed.
            val body = call.receive<InputStream>().use { input ->
              val out = ByteArrayOutputStream()
              val buf = ByteArray(65536)
              // The loop stops once more than MAX_INBOUND bytes are buffered, so an oversized body
              // is detected with at most one extra chunk read.
              while (out.size() <= MAX_INBOUND) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
              }
              out.toByteArray()
            }
            // A body over the limit means the stream had more to give than the limit allows, and
            // it is rejected without delivery.
            if (body.size > MAX_INBOUND) {
              call.respondText("demasiado grande", status = HttpStatusCode.PayloadTooLarge); return@post
            }
            // Exceptions from `deliver`, such as a refused connection or a read timeout, become a
            // 451 reply and so a temporary error.
            val error = try {
              // An empty sender is replaced so that MAIL FROM always carries an address.
              deliver(from.ifEmpty { "desconocido@invalid" }, to, body)
            } catch (t: Throwable) {
              "451 ${t.message ?: "error"}"
            }
            if (error == null) {
              call.respondText("ok")
            } else {
              // Un rechazo 5xx del servidor es definitivo (422); el resto, temporal (503).
              val status = if (error.startsWith("5")) HttpStatusCode.UnprocessableEntity
              else HttpStatusCode.ServiceUnavailable
              // The Worker rejects the message on 422 and, on any other failure, forwards it to
              // its fallback address or rejects it as temporary.
              call.respondText(error, status = status)
            }
          }
        }
      }.also { it.start(false) }
  }
}
