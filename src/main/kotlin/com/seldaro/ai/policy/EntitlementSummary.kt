/*
 * Carries plan entitlements and usage as a serializable record whose fields default to zero or
 * empty, so keys missing from the input decode to those defaults.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntitlementSummary(
  @SerialName("seatLimit")
  val seatLimit: Int = 0,
  @SerialName("currentSeats")
  val currentSeats: Int = 0,
  @SerialName("aiMonthlyTokens")
  val aiMonthlyTokens: Long = 0,
  @SerialName("perUserDailyTokens")
  val perUserDailyTokens: Long = 0,
  @SerialName("tokensUsedThisMonth")
  val tokensUsedThisMonth: Long = 0,
  @SerialName("features")
  val features: List<String> = emptyList(),
  @SerialName("planName")
  val planName: String = ""
) {
  /**
   * Ignores currentSeats, token usage and features, so a record holding only those still reads as
   * empty.
   */
  val hasData: Boolean
    get() = seatLimit > 0 || aiMonthlyTokens > 0 || planName.isNotBlank()
}
