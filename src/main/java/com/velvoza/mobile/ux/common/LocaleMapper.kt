/*
 * Turns a device Locale into the language tag and URL path prefix the app uses. resolveLanguageTag
 * first looks up the primary language in languageTagMap. If that fails, it looks up the language
 * plus its second subtag in chineseTagMap, and otherwise returns the device tag unchanged.
 * resolveUrlPath looks up only the primary language. getDeviceLocale supplies the Locale these
 * functions take, either from the context configuration or from the JVM default.
 */
package com.velvoza.mobile.ux.common

import android.content.Context
import android.os.Build
import java.util.Locale

/**
 * Maps the device locale to the language tags and URL paths used by the app.
 *
 * On API 24+ the device locale is read from the first entry of
 * [Configuration.locales][android.content.res.Configuration.getLocales].
 */
class LocaleMapper {
    companion object {
        /**
         * Keys are language subtags only, so every region of a listed language resolves to this
         * one tag.
         */
        private val languageTagMap: HashMap<String, String> = hashMapOf(
            "ar" to "ar-SA",
            "bg" to "bg-BG",
            "cs" to "cs-CZ",
            "da" to "da-DK",
            "de" to "de-DE",
            "es" to "es-ES",
            "en" to "en-US",
            "fa" to "fa-IR",
            "fi" to "fi-FI",
            "fr" to "fr-FR",
            "he" to "he-IL",
            "hi" to "hi-IN",
            "hr" to "hr-HR",
            "hu" to "hu-HU",
            "is" to "is-IS",
            "it" to "it-IT",
            "ja" to "ja-JP",
            "ko" to "ko-KR",
            "nb" to "nb-NO",
            "nl" to "nl-NL",
            "pl" to "pl-PL",
            "pt" to "pt-BR",
            "ru" to "ru-RU",
            "sk" to "sk-SK",
            "sv" to "sv-SE",
            "th" to "th-TH",
            "tr" to "tr-TR",
            "uk" to "uk-UA",
        )

        /**
         * Keys are a language plus a script, and this map is checked only after the language
         * lookup fails.
         */
        private val chineseTagMap: HashMap<String, String> = hashMapOf(
            "zh-Hans" to "zh-CN",
            "zh-Hant" to "zh-TW",
            "sr-Latn" to "sr-Latn-RS",
        )

        @JvmStatic
        fun resolveLanguageTag(deviceLocale: Locale): String {
            val deviceTag = deviceLocale.toLanguageTag()
            // For example, "de-AT" gives "de", which maps to "de-DE".
            val deviceLang = deviceTag.substringBefore("-")
            languageTagMap[deviceLang]?.let { return it }
            // For example, "zh-Hans-CN" misses the first map, and its first two parts give
            // "zh-Hans", which maps to "zh-CN"; "zh-CN" has no match in either map and is returned
            // as is.
            val deviceLangScript = deviceTag.split("-")
            if (deviceLangScript.size > 1) {
                val langWithScript = "${deviceLangScript[0]}-${deviceLangScript[1]}"
                chineseTagMap[langWithScript]?.let { return it }
            }
            return deviceTag
        }

        fun getDeviceLocale(context: Context?): Locale {
            return if (context == null) {
                // Without a context, the JVM default locale is used.
                Locale.getDefault()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales[0]
            } else {
                @Suppress("DEPRECATION")
                context.resources.configuration.locale
            }
        }

        private val urlPathMap: HashMap<String, String> = hashMapOf(
            "en" to "",
            "fr" to "/fr",
            "es" to "/es",
            "it" to "/it",
            "de" to "/de",
            "ru" to "/ru",
            "sv" to "/sv",
            "nb" to "/no",
            "da" to "/da",
            "fi" to "/fi",
            "nl" to "/nl",
            "ja" to "/ja",
            "tr" to "/tr",
        )

        @JvmStatic
        fun resolveUrlPath(deviceLocale: Locale): String {
            val tag = deviceLocale.toLanguageTag()
            val lang = tag.substringBefore("-")
            // Unlisted languages get "" just like English, so they share the unprefixed path; "nb"
            // maps to "/no".
            return urlPathMap[lang] ?: ""
        }
    }
}
