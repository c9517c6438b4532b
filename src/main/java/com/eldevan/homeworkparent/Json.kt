/*
 * Parses a JSON document whose days array holds dated item lists into HwDay objects, keeping
 * source order. Each item takes its date from the enclosing day and its layout from
 * LayoutOptions.fromJson.
 */
package com.eldevan.homeworkparent

import org.json.JSONArray
import org.json.JSONObject

object Json {
    /**
     * Throws JSONException when days is absent or an entry lacks date or id; every other field is
     * optional.
     */
    fun parseDays(json: String): List<HwDay> {
        val root = JSONObject(json)
        val daysJson = root.getJSONArray("days")
        val out = mutableListOf<HwDay>()
        for (i in 0 until daysJson.length()) {
            val d = daysJson.getJSONObject(i)
            val date = d.getString("date")
            // A day without an items array yields an HwDay with an empty list.
            val itemsJson = d.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<HwItem>()
            for (j in 0 until itemsJson.length()) {
                val it = itemsJson.getJSONObject(j)
                val images = mutableListOf<String>()
                // Missing images or sourceImages arrays give empty lists rather than null.
                val imgs = it.optJSONArray("images")
                if (imgs != null) {
                    for (k in 0 until imgs.length()) images.add(imgs.getString(k))
                }
                val sourceImages = mutableListOf<String>()
                val srcs = it.optJSONArray("sourceImages")
                if (srcs != null) {
                    for (k in 0 until srcs.length()) sourceImages.add(srcs.getString(k))
                }
                // Absent fields take defaults: title 作业, empty text, createdAt 0 and publishStatus
                // ready; layoutOptions stays null when its object is missing.
                items.add(
                    HwItem(
                        id = it.getString("id"),
                        title = it.optString("title", "作业"),
                        text = it.optString("text", ""),
                        images = images,
                        sourceImages = sourceImages,
                        createdAt = it.optLong("createdAt"),
                        date = date,
                        publishStatus = it.optString("publishStatus", "ready"),
                        layoutOptions = LayoutOptions.fromJson(it.optJSONObject("layoutOptions"))
                    )
                )
            }
            out.add(HwDay(date, items))
        }
        return out
    }
}
