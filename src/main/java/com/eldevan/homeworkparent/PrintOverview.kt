/*
 * Groups a list of print jobs with whether the print agent is online.
 */
package com.eldevan.homeworkparent

data class PrintOverview(
    val jobs: List<PrintJobInfo>,
    val agentOnline: Boolean
)
