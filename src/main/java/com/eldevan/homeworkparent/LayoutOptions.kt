/*
 * Holds the layout settings of an item and converts them to and from JSON, with fromJson mapping
 * any unlisted value back to the constructor defaults.
 */
package com.eldevan.homeworkparent

import org.json.JSONObject

data class LayoutOptions(
    val fontSize: Int = 48,
    val orientation: String = "portrait",
    val pinyin: Boolean = true,
    val imageMode: String = "separate",
    val color: String = "bw"
) {
    /**
     * Writes all five fields, so for values in the allowed lists fromJson reads the output back to
     * an equal instance.
     */
    fun toJson(): String {
        return JSONObject()
            .put("fontSize", fontSize)
            .put("orientation", orientation)
            .put("pinyin", pinyin)
            .put("imageMode", imageMode)
            .put("color", color)
            .toString()
    }

    companion object {
        // Unknown or unsupported values fall back to the defaults.
        fun fromJson(json: JSONObject?): LayoutOptions? {
            // A null object gives null, not a default instance.
            if (json == null) return null
            // For example, fontSize 36 is not in the list and becomes 48, while 28 is kept.
            val fontSize = json.optInt("fontSize", 48)
                .takeIf { it in listOf(28, 34, 40, 48) }
                ?: 48
            val orientation = json.optString("orientation", "portrait")
                .takeIf { it in listOf("portrait", "landscape") }
                ?: "portrait"
            // pinyin is not checked against a list; optBoolean alone supplies the true default.
            val pinyin = json.optBoolean("pinyin", true)
            val imageMode = json.optString("imageMode", "separate")
                .takeIf { it in listOf("separate", "mixed") }
                ?: "separate"
            val color = json.optString("color", "bw")
                .takeIf { it in listOf("bw", "color") }
                ?: "bw"
            return LayoutOptions(fontSize, orientation, pinyin, imageMode, color)
        }
    }
}
