/*
 * Every backslash is removed; e.g. "{\"b\":1}" with quotes becomes {"b":1}.
 */
package com.privator.core_av.logging

// Strips escaping backslashes and the quotes around nested JSON objects.
fun unescapeJson(json: String): String {
    return json.replace("\\", "").replace("\"{", "{").replace("}\"", "}")
}
