/*
 * Bundles the process lookups a token reader needs as replaceable functions, so callers can pass
 * fakes; system() binds them to real environment variables, the console and standard input.
 */
package com.seldaro.ai.cli

/**
 * Injected side effects: environment lookup, interactive detection,
 * hidden terminal input, and stdin reading.
 */
public class HfTokenIo(
    public val env: (String) -> String?,
    public val interactive: Boolean,
    public val readHidden: (String) -> CharArray?,
    public val readAll: () -> ByteArray,
) {
    public companion object {
        public fun system(): HfTokenIo {
            // This is null without an attached terminal, which makes interactive false and
            // readHidden return null.
            val console = System.console()
            return HfTokenIo(
                env = { System.getenv(it) },
                interactive = console != null,
                readHidden = { prompt -> console?.readPassword("%s", prompt) },
                readAll = { System.`in`.readBytes() },
            )
        }
    }
}
