/*
 * Lifecycle states a server reports in the health snapshot.
 */
package com.seldaro.ai.platform

enum class ServerState { Unavailable, Starting, Running, Failed }
