/*
 * Pairs a date string with its list of HwItem entries.
 */
package com.eldevan.homeworkparent

data class HwDay(val date: String, val items: List<HwItem>)
