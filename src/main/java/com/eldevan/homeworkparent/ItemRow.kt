/*
 * Exposes a single HwItem as a Row subclass through its item property.
 */
package com.eldevan.homeworkparent

class ItemRow(val item: HwItem) : Row()
