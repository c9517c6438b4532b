/*
 * Signals an I/O failure that carries an HTTP status code.
 */
package com.eldevan.homeworkparent

import java.io.IOException

class PdfHttpException(val status: Int, message: String) : IOException(message)
