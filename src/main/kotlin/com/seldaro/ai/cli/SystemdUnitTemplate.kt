package com.seldaro.ai.cli

/**
 * The systemd user unit, the env-file skeleton and the unit-name rules used by the service
 * commands.
 */
internal object SystemdUnitTemplate {
    /**
     * The default passes isValidUnitName, and fileName turns it into seldaro.service. Names like
     * "bot-2@x" pass, but ".x", "x.service" and any non-ASCII letter fail.
     */
    const val DEFAULT_UNIT_NAME = "seldaro"

    /** The launcher the unit's ExecStart names. */
    const val LAUNCHER_SPEC = "%h/.local/bin/seldaro"

    /**
     * The leading "-" in the unit's EnvironmentFile line tells systemd not to fail when this file
     * is absent.
     */
    const val ENV_FILE_SPEC = "%h/.config/seldaro/seldaro.env"
    /**
     * The relative forms must name the same paths as the %h specs above. systemd expands %h to the
     * user's home, while ServiceHost resolves these against its home.
     */
    const val LAUNCHER_RELATIVE = ".local/bin/seldaro"
    /**
     * Unlike unitDir, this path ignores XDG_CONFIG_HOME, matching the fixed %h/.config spec the
     * unit uses.
     */
    const val ENV_FILE_RELATIVE = ".config/seldaro/seldaro.env"

    /** The unit itself, in exact on-disk form. */
    val UNIT: String =
        listOf(
            "[Unit]",
            "Description=Seldaro AI headless runtime (Local API 19280, MCP 19281, training owner)",
            "After=network-online.target",
            "",
            "[Service]",
            "Type=simple",
            "ExecStart=$LAUNCHER_SPEC serve --local --json",
            "EnvironmentFile=-$ENV_FILE_SPEC",
            "Restart=on-failure",
            "RestartSec=5",
            "# SIGTERM goes to `serve` only; it drains training jobs cooperatively (checkpoint, <=180 s).",
            "# Anything still alive after TimeoutStopSec gets SIGKILL. The runner also treats SIGTERM/SIGHUP as a checkpoint stop.",
            "KillMode=mixed",
            "KillSignal=SIGTERM",
            "TimeoutStopSec=240",
            "",
            "[Install]",
            "WantedBy=default.target",
        )
            .joinToString(separator = "\n", postfix = "\n")

    /**
     * The env-file skeleton: an optional large `$SELDARO_HOME`, the Hub token, the training
     * memory reserve and the provider keys pattern. Every line is a comment, because systemd
     * takes an assignment's value to the end of its line — a trailing comment would become part
     * of the value.
     */
    val ENV_SKELETON: String =
        "# Seldaro AI headless runtime: environment for seldaro.service (systemd EnvironmentFile=).\n" +
            "# Mode 0600, because this file may hold secrets. `seldaro service install` writes it once, only\n" +
            "# when it does not exist; the API never writes it. Whole-line comments only: systemd takes a\n" +
            "# value to the end of its line, so a trailing \"# comment\" would become part of the value.\n" +
            "#\n" +
            "# Optional: a large volume for the runtime, datasets, runs and models (default ~/.seldaro-ai).\n" +
            "#SELDARO_HOME=/data/seldaro\n" +
            "#\n" +
            "# The Hugging Face token, needed for gated bases. The app reads the credential key\n" +
            "# huggingface_token from this upper-cased variable; HF_TOKEN is accepted as an alias.\n" +
            "# `seldaro auth hf-token` (stdin) stores it encrypted instead.\n" +
            "#HUGGINGFACE_TOKEN=\n" +
            "#\n" +
            "# Only when CI runners share this host: memory kept free for them when a training job is\n" +
            "# admitted, in bytes (32 GiB here).\n" +
            "#SELDARO_TRAINING_MEMORY_RESERVE_BYTES=34359738368\n" +
            "#\n" +
            "# Provider keys, if wanted, the same way (for example ANTHROPIC_API_KEY=).\n"

    /**
     * Two commands for an administrator to run by hand: they keep sshd out of reach of the OOM
     * killer.
     */
    val ADMIN_HARDENING: List<String> =
        listOf(
            "sudo systemctl edit ssh    # add the two lines:  [Service]  and  OOMScoreAdjust=-1000",
            "sudo systemctl restart ssh",
        )

    /**
     * Whether name is safe to splice into the fixed unit path and pass to systemctl. Letters,
     * digits, `-`, `_`, `.` and `@` only, no leading dot and no `.service` suffix, so the name
     * cannot escape the unit directory or select a different kind of unit.
     */
    fun isValidUnitName(name: String): Boolean =
        name.isNotEmpty() &&
            name.length <= 200 &&
            !name.startsWith(".") &&
            !name.endsWith(".service") &&
            name.all { it.isLetterOrDigit() && it.code < 128 || it in "-_.@" }

    /** The on-disk file name for unitName. */
    fun fileName(unitName: String): String = "$unitName.service"
}
