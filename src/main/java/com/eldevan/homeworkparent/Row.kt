package com.eldevan.homeworkparent

/**
 * A row of the home list: a day header or an item.
 */
sealed class Row
