/*
 * Declares the destination for tool-call audit events, delivered through a suspending record call.
 */
package com.seldaro.ai.agent

interface ToolAuditSink {
  /**
   * Suspending, so callers must invoke it from a coroutine.
   */
  suspend fun record(event: ToolAuditEvent)
}
