package dev.gna.wbpanel.webadmin

import android.content.Context
import android.util.Base64
import dev.gna.wbpanel.engine.NativeEngine
import java.io.File
import org.json.JSONObject

/** The Cloudflare account certificate that `cloudflared tunnel login` would write. */
object Tunnel {
    private val BLOCK = Regex("-----BEGIN ARGO TUNNEL TOKEN-----([A-Za-z0-9+/=\\s]+)-----END ARGO TUNNEL TOKEN-----")

    /** Saves a cert.pem uploaded from a browser; it must hold a readable token block, of the
     *  expected account when one is given. */
    fun saveLoginCert(ctx: Context, data: String, expectedId: String): Boolean {
        val block = BLOCK.find(data)?.groupValues?.get(1) ?: return false
        val claims = runCatching { JSONObject(String(Base64.decode(block.trim(), Base64.DEFAULT))) }
            .getOrNull() ?: return false
        if (expectedId.isNotBlank() && claims.optString("accountID") != expectedId) return false
        val cert = File(NativeEngine(ctx).root, ".cloudflared/cert.pem")
        cert.parentFile?.mkdirs()
        cert.writeText(data.trim() + "\n")
        return true
    }
}
