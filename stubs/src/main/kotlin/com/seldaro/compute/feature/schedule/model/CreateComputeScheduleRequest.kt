// Stand-in for the maker's compute schedule models (com.seldaro:compute).
package com.seldaro.compute.feature.schedule.model

data class CreateComputeScheduleRequest(
    val name: String,
    val description: String,
    val cronExpression: String,
    val jobType: String,
    val command: String,
    val args: List<String>,
    val labels: List<String>,
)

data class CreatedComputeSchedule(val scheduleId: String)
