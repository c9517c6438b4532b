package com.eldevan.homeworkparent

/**
 * Being private, it and its subclasses are visible only in this file.
 */
private sealed class Row
