/*
 * Holds one homework entry: its text, image lists, date, publish status and optional layout
 * settings.
 */
package com.eldevan.homeworkparent

data class HwItem(
    val id: String,
    val title: String,
    val text: String,
    val images: List<String>,
    val sourceImages: List<String>,
    val createdAt: Long,
    val date: String,
    val publishStatus: String,
    val layoutOptions: LayoutOptions? = null
)
