/*
 * A Row subtype that carries only a header text string.
 */
package com.eldevan.homeworkparent

class HeaderRow(val text: String) : Row()
