package dev.gna.wbpanel.hosting

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.min

/**
 * Limita el ancho de banda por puerto: delante de cada puerto interno se pone una escucha
 * pública que reenvía el tráfico a 127.0.0.1 repartiendo un techo común entre todos los puertos
 * y contando los bytes que pasan.
 */
class Bandwidth {
    /**
     * Contadores por puerto público: 0 cliente → interno, 1 interno → cliente; 2 y 3 lo mismo,
     * solo con el tráfico que llega de internet.
     */
    private val counters = ConcurrentHashMap<Int, Array<AtomicLong>>()

    /** puertos públicos que contestan con la página de límite alcanzado a las conexiones de internet */
    @Volatile var blocked: Set<Int> = emptySet()

    /** techo compartido entre todos los puertos */
    private val download = Limiter()
    private val upload = Limiter()

    /** puerto público → (puerto interno, socket de escucha pública) */
    private val listeners = ConcurrentHashMap<Int, Pair<Int, ServerSocket>>()

    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "limite-red").apply { isDaemon = true } }

    /** toma y vacía los contadores; solo devuelve los puertos con tráfico desde la última vez */
    fun drain(): Map<Int, LongArray> = counters
        .mapValues { (_, a) -> LongArray(4) { a[it].getAndSet(0) } }
        .filterValues { it[0] + it[1] > 0 }

    /**
     * Aplica el mapeo puerto-público → puerto-interno y el techo (Mb/s). Cierra las escuchas que
     * ya no corresponden, abre las que faltan y devuelve los errores al abrirlas.
     */
    @Synchronized fun apply(ports: Map<Int, Int>, mbps: Int): List<String> {
        // Mb/s to bytes/s, e.g. 100 → 12,500,000. Zero or negative leaves bytesPerSecond ≤ 0,
        // which turns throttling off in acquire.
        val bps = mbps * 1_000_000L / 8
        download.bytesPerSecond = bps
        upload.bytesPerSecond = bps

        // Iterates a snapshot so entries can be removed. A port whose internal target changed is
        // closed here and reopened by the loop below.
        for ((pub, cur) in listeners.entries.toList()) {
            val (internal, socket) = cur
            if (ports[pub] != internal) {
                runCatching { socket.close() }
                listeners.remove(pub)
            }
        }
        val errors = mutableListOf<String>()
        for ((pub, internal) in ports) {
            // An unchanged mapping keeps its listener and its open connections.
            if (listeners.containsKey(pub)) continue
            try {
                val server = ServerSocket()
                // Lets a port closed just before be bound again at once.
                server.reuseAddress = true
                server.bind(InetSocketAddress(pub))
                listeners[pub] = internal to server
                thread(name = "limite-red-$pub", isDaemon = true) { accept(server, pub, internal) }
            } catch (e: Exception) {
                // A failed port gets no entry in listeners, so the next apply retries it; the
                // other ports still open.
                errors.add("$pub: ${e.message}")
            }
        }
        return errors
    }

    @Synchronized fun stop() {
        listeners.values.forEach { runCatching { it.second.close() } }
        listeners.clear()
    }

    private fun accept(server: ServerSocket, port: Int, internal: Int) {
        // Counters outlive the listener, so drain still reports traffic from closed ports.
        val mine = counters.getOrPut(port) { Array(4) { AtomicLong() } }
        while (!server.isClosed) {
            // accept throws once apply or stop closes the socket, and the loop then ends this
            // thread; any other failure leaves the socket open, and the loop accepts again.
            val client = runCatching { server.accept() }.getOrNull() ?: continue
            pool.execute {
                val remote = fromInternet(client.inetAddress)
                // bloqueado: se contesta la página de límite sin conectar al puerto interno
                if (remote && port in blocked) {
                    runCatching {
                        client.soTimeout = 2000
                        // Reads the request first, waiting at most 2 s, so the 503 goes out after
                        // the client has spoken.
                        runCatching { client.getInputStream().read(ByteArray(8192)) }
                        client.getOutputStream().write(QUOTA_RESPONSE)
                        client.getOutputStream().flush()
                    }
                    runCatching { client.close() }
                    return@execute
                }
                // If nothing listens on the internal port, the client is dropped with no reply.
                val upstream = runCatching { Socket(LOOPBACK, internal) }.getOrElse {
                    runCatching { client.close() }; return@execute
                }
                client.tcpNoDelay = true
                upstream.tcpNoDelay = true
                // el último de los dos sentidos en terminar cierra ambos sockets
                val open = AtomicInteger(2)
                // solo el tráfico que llega de internet se suma también en los índices 2 y 3
                val inB = if (remote) mine[2] else null
                val outB = if (remote) mine[3] else null
                // Client → internal runs on another pool thread while this thread carries the
                // reverse direction, so each connection holds two threads.
                pool.execute { pump(client, upstream, download, open, mine[0], inB) }
                pump(upstream, client, upload, open, mine[1], outB)
            }
        }
    }

    private fun pump(
        from: Socket,
        to: Socket,
        limiter: Limiter,
        open: AtomicInteger,
        counted: AtomicLong,
        internet: AtomicLong?,
    ) {
        val buf = ByteArray(16 * 1024)
        try {
            val input = from.getInputStream()
            val out = to.getOutputStream()
            while (true) {
                val n = input.read(buf)
                // Passes the half-close on. Both sockets stay open until the other direction also
                // finishes.
                if (n < 0) { runCatching { to.shutdownOutput() }; return }
                limiter.acquire(n)
                out.write(buf, 0, n)
                counted.addAndGet(n.toLong())
                internet?.addAndGet(n.toLong())
            }
        } catch (_: Exception) {
            // cayó la conexión: el otro sentido debe cortarse también
            open.set(1)
        } finally {
            // On error open was forced to 1, so this decrement reaches 0 and closing both sockets
            // unblocks the other direction's read.
            if (open.decrementAndGet() <= 0) { runCatching { from.close() }; runCatching { to.close() } }
        }
    }

    /** Balde de tokens: varios puertos comen del mismo techo. */
    private class Limiter {
        @Volatile var bytesPerSecond = 0L
        private var tokens = 0.0
        private var last = System.nanoTime()

        fun acquire(bytes: Int) {
            if (bytesPerSecond <= 0) return
            while (true) {
                val waitMs = synchronized(this) {
                    val rate = bytesPerSecond.toDouble()
                    val now = System.nanoTime()
                    // The bucket holds at most a quarter second of traffic, e.g. 3,125,000 bytes
                    // at 12,500,000 B/s.
                    tokens = min(rate / 4, tokens + (now - last) / 1e9 * rate)
                    last = now
                    // A full bucket lets any read through, even one above the cap, going negative.
                    // Without it a 16 KiB read at 40,000 B/s (cap 10,000) would wait forever.
                    if (tokens >= bytes || tokens >= rate / 4) {
                        tokens -= bytes
                        return
                    }
                    ((bytes - tokens) / rate * 1000).toLong().coerceIn(1, 250)
                }
                // Sleeps outside the lock so other connections can still take tokens.
                Thread.sleep(waitMs)
            }
        }
    }

    companion object {
        private val LOOPBACK = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

        private val QUOTA_PAGE: ByteArray =
            """<!doctype html><meta charset=utf-8><meta name=viewport content="width=device-width"><title>Sin servicio</title><body style="font:16px system-ui;max-width:32em;margin:15vh auto;padding:0 1em;color:#171717"><h1 style="font-size:22px">Sitio no disponible por ahora</h1><p>Se alcanzó el límite mensual de transferencia de este servidor. Vuelve a intentarlo más tarde.</p><p style="color:#8f8f8f">Monthly transfer limit reached. Please try again later.</p>""".toByteArray()

        /** Respuesta que ve el visitante cuando el puerto está bloqueado. */
        private val QUOTA_RESPONSE: ByteArray =
            ("HTTP/1.1 503 Service Unavailable\r\nContent-Type: text/html; charset=utf-8\r\n" +
                "Retry-After: 3600\r\nCache-Control: no-store\r\nConnection: close\r\n" +
                "Content-Length: ${QUOTA_PAGE.size}\r\n\r\n").toByteArray() + QUOTA_PAGE

        /**
         * Cuenta como internet todo lo que no viene de una red privada, de enlace local, ULA o
         * CGNAT; una dirección nula o de loopback también cuenta como internet.
         */
        fun fromInternet(address: InetAddress?): Boolean = when {
            address == null || address.isLoopbackAddress -> true
            address.isSiteLocalAddress || address.isLinkLocalAddress -> false
            // First byte with its low bit cleared is 0xFC.
            address.address.size == 16 && address.address[0].toInt() and 0xFE == 0xFC -> false  // ULA fc00::/7
            address.address.size == 4 && address.address[0].toInt() and 0xFF == 100 &&
                address.address[1].toInt() and 0xC0 == 64 -> false                              // CGNAT
            else -> true
        }

        /** Puerto interno que corresponde a un puerto público. */
        fun internalPort(port: Int): Int = if (port <= 45535) port + 20000 else port - 20000
    }
}
