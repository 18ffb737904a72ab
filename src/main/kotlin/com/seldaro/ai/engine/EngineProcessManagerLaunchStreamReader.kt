package com.seldaro.ai.engine

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope

/**
 * Pumps one output stream into the app log and the launch output, with a
 * `[EngineProcess][stream]` prefix. Stops reading at EOF or if reading the
 * stream fails.
 */
internal suspend fun CoroutineScope.readStream(
    stream: InputStream,
    streamName: String,
    manager: EngineProcessManager,
    output: LaunchOutput,
) {
    // Any read failure, such as the pipe closing when the process dies, ends the pump without
    // propagating.
    try {
        BufferedReader(InputStreamReader(stream)).use { reader ->
            while (true) {
                // readLine returns null at EOF. The `use` block then closes the reader.
                val line = reader.readLine() ?: break
                val tagged = "[EngineProcess][$streamName] $line"
                manager.log(tagged)
                manager.appendProcessLog(tagged)
                output.add(streamName, line)
                // Best-effort version capture from the first stdout line that matches.
                if (streamName == "stdout" && manager.engineVersion == null) {
                    val m = EngineProcessManager.VERSION_PATTERN.find(line)
                    if (m != null) {
                        // Capture group 1 of VERSION_PATTERN is taken as the version string.
                        manager.engineVersion = m.groupValues[1]
                        manager.log("Engine reports version ${m.groupValues[1]} (${manager.resolvedBinary?.path})")
                    }
                }
            }
        }
    } catch (_: Exception) {
        // Stream closed — stop reading quietly.
    }
}
