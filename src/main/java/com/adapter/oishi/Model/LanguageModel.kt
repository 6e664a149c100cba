package com.adapter.oishi.Model

import java.io.Serializable

/**
 * The language the user chose ("th" or "en"), kept in Hawk under "LanguageModel".
 */
class LanguageModel : Serializable {
    var language: String = "th"
}
