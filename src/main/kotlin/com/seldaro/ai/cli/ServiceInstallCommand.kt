/*
 * Installs the CLI as a systemd user service: it checks the unit name, refuses non-Linux hosts and
 * checks the launcher, then either returns a dry-run plan as JSON or writes the unit and env
 * files, runs systemctl, and turns on linger. All host access (OS, paths, user, command runner)
 * goes through ServiceHost, so the internal overload can be driven with a different host. Blocking
 * file and process work runs on Dispatchers.IO. Each command that runs is recorded in `ran`.
 * serviceInstallDone turns that list into a JSON summary, which is returned on success and
 * attached as error detail when a step fails.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.platform.DesktopOs
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * `seldaro service install` — install and start the headless service unit.
 *
 * Writes a systemd *user* unit, reloads, enables and starts it, and enables
 * linger so it survives logout.
 */

/** Stable code: the CLI that the unit starts is not installed where it points. */
const val CODE_SERVICE_LAUNCHER_MISSING: String = "service_launcher_missing"

/** Stable code: a host command that had to succeed did not. */
const val CODE_SERVICE_COMMAND_FAILED: String = "service_command_failed"

/** Stable code: linger could not be enabled — the service still runs, but not across logout. */
const val CODE_LINGER_NOT_ENABLED: String = "linger_not_enabled"

/** Dispatch adapter: runs against the real system host. */
suspend fun serviceInstall(scope: EmbeddedCommandScope): JsonElement =
    serviceInstall(scope.invocation, scope.cli, ServiceHost.system())

/**
 * Real runs report progress as each step lands.
 * `--dry-run` writes and runs nothing; it reports what would be done.
 */
internal suspend fun serviceInstall(invocation: CommandInvocation, cli: CliContext, host: ServiceHost): JsonElement {
    // A missing option falls back to "seldaro". The name check runs before the OS check, so a bad
    // name gives bad_usage on any host.
    val unitName = invocation.optionOrDefault("unit-name") ?: "seldaro"
    if (!SystemdUnitTemplate.isValidUnitName(unitName)) {
        throw CliFailure(
            CliError(
                "bad_usage",
                "--unit-name '$unitName' is not a plain systemd service name.",
                "Use letters, digits and - _ . @, without the .service suffix (default: seldaro).",
            ),
        )
    }
    if (host.os != DesktopOs.LINUX) {
        // Checked before the launcher: on another host there is no systemd to read the unit.
        throw CliFailure(
            CliError(
                "unsupported_host",
                "`service install` writes a systemd user unit, and this host is ${host.os.name.lowercase()}, " +
                    "whose service manager would never read it.",
                "Run `seldaro serve --local` in a terminal here, or install the service on a Linux host over ssh " +
                    "(`scripts/remote/install-headless.sh` does it for a GX10).",
            ),
        )
    }
    // The flag is read only after both usage checks, so a dry run with a bad name or on a
    // non-Linux host still fails.
    val dryRun = invocation.flag("dry-run")
    val unitFile = File(host.unitDir, SystemdUnitTemplate.fileName(unitName))
    val service = SystemdUnitTemplate.fileName(unitName)
    // daemon-reload must come before enable --now, so that systemd loads the unit file just
    // written or changed before starting it.
    val commands = listOf(
        listOf("systemctl", "--user", "daemon-reload"),
        listOf("systemctl", "--user", "enable", "--now", service),
    )
    // -n makes sudo fail instead of asking for a password, so an unattended run cannot hang.
    // lingerByHand is the interactive form shown to the user.
    val lingerCommand = listOf("sudo", "-n", "loginctl", "enable-linger", host.user)
    val lingerByHand = "sudo loginctl enable-linger ${host.user}"

    // A missing launcher is fatal for a real run, but a dry run only reports it and carries on.
    if (!host.launcher.isFile) {
        val error = CliError(
            CODE_SERVICE_LAUNCHER_MISSING,
            "The unit starts ${host.launcher.path} (%h/.local/bin/seldaro), which does not exist. " +
                "A service pointing at nothing would fail and restart every 5 s.",
            "Install the CLI so ~/.local/bin/seldaro runs it (scripts/remote/install-headless.sh links it there), " +
                "then run `seldaro service install` again.",
        )
        if (!dryRun) {
            throw CliFailure(error)
        }
        cli.progress("[service] ${error.message}") // a dry run still shows the miss, then completes
    }
    if (dryRun) {
        cli.progress("[service] dry run: nothing written, nothing run")
        adminLines().forEach(cli::progress)
        // The dry-run JSON uses the same keys as the real summary but holds predicted states. Its
        // commands are plain strings and include the linger command, which a real run skips when
        // linger is already on.
        return buildJsonObject {
            put("dry_run", true)
            put("unit_name", unitName)
            put("unit_path", unitFile.path)
            put("unit_state", if (unitFile.isFile) "would_update" else "would_write")
            put("unit_text", SystemdUnitTemplate.UNIT)
            put("env_file", host.envFile.path)
            // The env file is never overwritten, so the skeleton is only shown when the file would
            // be created.
            put("env_file_state", if (host.envFile.exists()) "kept" else "would_create")
            if (!host.envFile.exists()) {
                put("env_skeleton", SystemdUnitTemplate.ENV_SKELETON)
            }
            put("launcher", host.launcher.path)
            put("launcher_present", host.launcher.isFile)
            putJsonArray("commands") {
                (commands + listOf(lingerCommand)).forEach { add(JsonPrimitive(it.joinToString(" "))) }
            }
            putAdminHardening()
        }
    }

    // Both files are written before any command runs, so if a write throws, nothing has been run.
    val unitState = withContext(Dispatchers.IO) { writeUnit(unitFile, SystemdUnitTemplate.UNIT) }
    cli.progress("[service] ${unitFile.path}: $unitState")
    val envState = withContext(Dispatchers.IO) { writeEnvSkeleton(host.envFile) }
    cli.progress("[service] ${host.envFile.path}: $envState (mode 0600)")

    // Each entry is appended before its ok check, so a failing command still appears in the
    // reported summary.
    val ran = mutableListOf<Pair<List<String>, ServiceCommandResult>>()
    for (argv in commands) {
        val result = withContext(Dispatchers.IO) { host.runner.run(argv) }
        ran += argv to result
        cli.progress("[service] ${argv.joinToString(" ")}: ${if (result.ok) "ok" else "failed"}")
        // The loop stops at the first failure. For example, if daemon-reload fails, enable --now
        // is never tried.
        if (!result.ok) {
            throw CliFailure(
                CliError(
                    CODE_SERVICE_COMMAND_FAILED,
                    "`${argv.joinToString(" ")}` failed (${result.exitText()}): " +
                        result.output.ifBlank { "no output" },
                    "`systemctl --user` needs the user's systemd instance: log in on the host " +
                        "(or enable linger with `$lingerByHand`), then run `seldaro service install` again. " +
                        "The unit is written at ${unitFile.path}.",
                    detail = serviceInstallDone(unitName, unitFile, unitState, host, envState, ran),
                ),
            )
        }
    }
    // Linger is queried first, so sudo is only called when linger is not already on.
    val lingerState = if (withContext(Dispatchers.IO) { lingerEnabled(host) }) {
        "already_enabled"
    } else {
        val result = withContext(Dispatchers.IO) { host.runner.run(lingerCommand) }
        ran += lingerCommand to result
        if (!result.ok) {
            cli.progress("[service] LINGER NOT ENABLED — the service will stop when you log out. Run: $lingerByHand")
            // This error is thrown even though the unit is already enabled and started. Its detail
            // is the normal summary with "linger": "failed" added.
            throw CliFailure(
                CliError(
                    CODE_LINGER_NOT_ENABLED,
                    "The service is installed and running, but linger could not be enabled " +
                        "(`${lingerCommand.joinToString(" ")}` ${result.exitText()}: " +
                        "${result.output.ifBlank { "sudo needs a password" }}), so it stops when you log out.",
                    "Run this once as a user who may sudo: $lingerByHand",
                    detail = JsonObject(
                        serviceInstallDone(unitName, unitFile, unitState, host, envState, ran) +
                            ("linger" to kotlinx.serialization.json.JsonPrimitive("failed")),
                    ),
                ),
            )
        }
        "enabled"
    }
    cli.progress("[service] linger: $lingerState — `systemctl --user status $service` " +
        "shows it")
    adminLines().forEach(cli::progress)
    // The success result is the summary plus linger state and the printed-only hardening block.
    return JsonObject(
        serviceInstallDone(unitName, unitFile, unitState, host, envState, ran) + mapOf(
            "linger" to kotlinx.serialization.json.JsonPrimitive(lingerState),
            "admin_hardening" to adminHardeningJson(),
        ),
    )
}

/** True when loginctl reports linger already on for the host user. */
private fun lingerEnabled(host: ServiceHost): Boolean {
    val result = host.runner.run(listOf("loginctl", "show-user", host.user, "--property=Linger"))
    // Both a successful exit and a line that is exactly "Linger=yes" after trimming are needed.
    // "Linger=no" or a failed query gives false, which leads to the sudo attempt.
    return result.ok && result.output.lines().any { it.trim() == "Linger=yes" }
}

/** Writes through a temp file and an atomic move; an identical file is left alone. */
private fun writeUnit(file: File, text: String): String {
    // An unreadable file is treated like a missing one, so it is rewritten and reported as
    // "created".
    val existing = if (file.isFile) runCatching { file.readText() }.getOrNull() else null
    if (existing == text) {
        return "unchanged"
    }
    file.parentFile?.mkdirs()
    // The temp file sits in the same directory, for example "a.service" becomes ".a.service.tmp",
    // so the move stays on one filesystem. With ATOMIC_MOVE the move throws rather than falling
    // back to a copy.
    val tmp = File(file.parentFile, ".${file.name}.tmp")
    tmp.writeText(text)
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    return if (existing == null) "created" else "updated"
}

/**
 * Creates the env file skeleton with mode 0600; an existing file is kept and a
 * mode other than 0600 is reported.
 */
private fun writeEnvSkeleton(file: File): String {
    if (file.exists()) {
        // Reported rather than repaired.
        val mode = runCatching { Files.getPosixFilePermissions(file.toPath()) }.getOrNull()
        // mode is null when the filesystem has no POSIX permissions; that case is reported as
        // plain "kept".
        return if (mode == null || mode == PosixFilePermissions.fromString("rw-------")) {
            "kept"
        } else {
            "kept (mode is ${PosixFilePermissions.toString(mode)}, not rw-------: chmod 600 ${file.path})"
        }
    }
    file.parentFile?.mkdirs()
    // The permissions are set at creation, so the file is never readable by others. createFile
    // throws if the file appeared after the exists check. writeString then writes into the
    // existing file, which keeps its mode.
    Files.createFile(file.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
    Files.writeString(file.toPath(), SystemdUnitTemplate.ENV_SKELETON)
    return "created"
}

/**
 * Builds a header line plus each hardening command, indented, for progress output.
 */
private fun adminLines(): List<String> =
    listOf("[service] optional root hardening (printed, never run):") +
        SystemdUnitTemplate.ADMIN_HARDENING.map { "[service]   $it" }

/**
 * run_by_this_command is always false: these commands are only listed for an administrator.
 */
private fun adminHardeningJson(): JsonObject = buildJsonObject {
    put("run_by_this_command", false)
    put(
        "why",
        "On unified memory an out-of-memory condition is system-wide; this keeps SSH reachable while it lasts.",
    )
    putJsonArray("commands") {
        SystemdUnitTemplate.ADMIN_HARDENING.forEach { add(JsonPrimitive(it)) }
    }
}

private fun JsonObjectBuilder.putAdminHardening() {
    put("admin_hardening", adminHardeningJson())
}

/**
 * For example, exit code 1 gives "exit 1", and a null code gives "not run to completion".
 */
private fun ServiceCommandResult.exitText(): String = exitCode?.let { "exit $it" } ?: "not run to completion"

private fun serviceInstallDone(
    unitName: String,
    unitFile: File,
    unitState: String,
    host: ServiceHost,
    envState: String,
    ran: List<Pair<List<String>, ServiceCommandResult>>,
): JsonObject = buildJsonObject {
    put("dry_run", false)
    put("unit_name", unitName)
    put("unit_path", unitFile.path)
    put("unit_state", unitState)
    put("env_file", host.envFile.path)
    put("env_file_state", envState)
    putJsonArray("commands") {
        for ((argv, result) in ran) {
            addJsonObject {
                put("command", argv.joinToString(" "))
                // A null exit code is written as JSON null, so the key is always present.
                put("exit_code", result.exitCode?.let { JsonPrimitive(it) } ?: JsonNull)
                put("ok", result.ok)
            }
        }
    }
}
