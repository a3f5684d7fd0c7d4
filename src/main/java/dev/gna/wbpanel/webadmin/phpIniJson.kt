/*
 * Returns Stack's custom and base PHP ini settings as one JSON object.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import org.json.JSONObject

internal fun phpIniJson(): JSONObject = JSONObject()
    .put("custom", Stack.phpIniCustom())
    .put("base", Stack.phpIniBase())
