/*
 * Pairs a status code with an optional JSON body. ok means the code is 2xx.
 */
package kz.valdevik.game.data

import org.json.JSONObject

data class HttpResult(val code: Int, val json: JSONObject?) {
    val ok get() = code in 200..299
}
