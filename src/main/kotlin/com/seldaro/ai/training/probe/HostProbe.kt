package com.seldaro.ai.training.probe

import com.seldaro.ai.training.process.ChildEnv
import java.io.File
import java.lang.management.ManagementFactory

/**
 * Collects [HostHints] by shelling out to platform tools and reading a few
 * well-known system files. The platform is a value here, so the Linux, macOS
 * and Windows code paths are all compiled everywhere.
 *
 * Everything is best-effort. A missing tool, an absent file or a probe that
 * times out degrades to an empty field; every spawn goes through
 * [CommandRunner] with a timeout.
 */
class HostProbe(
    private val platform: HostPlatform = HostPlatform.current(),
    private val commands: CommandRunner = CommandRunner.Default,
    private val files: HostFiles = HostFiles.Real,
    private val processes: ProcessLister = ProcessLister.Live,
    private val parentEnv: Map<String, String> = System.getenv(),
    private val properties: (String) -> String? = System::getProperty,
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Environment for spawned commands, built on first use. */
    private val env: Map<String, String> by lazy { ChildEnv.base(parentEnv, platform.desktopOs) }

    suspend fun probe(): HostHints {
        // Cheap per-OS tool probes run sequentially; each is one bounded call.
        val macVersion = if (platform.os == "macos") {
            command(listOf("sw_vers", "-productVersion"))?.trim()
        } else {
            null
        }
        // null off macOS; on macOS a failed sysctl or any answer but "1" gives false.
        val appleSilicon =
            if (platform.os == "macos") {
                command(listOf("sysctl", "-n", "hw.optional.arm64"))?.trim() == "1"
            } else {
                null
            }
        val nvidia = nvidia()

        return HostHints(
            platform,
            hostName = hostName(),
            distro = distro(macVersion),
            osVersion = macVersion ?: properties("os.version"),
            appleSilicon = appleSilicon,
            cpuBrand = cpuBrand(),
            memory = memory(),
            nvidia = nvidia.gpus,
            nvidiaSmi = nvidia.path,
            nvidiaError = nvidia.error,
            rocmAgents = rocm(),
            jetson =
                platform.os == "linux" && files.exists("/etc/nv_tegra_release"),
            longPathsEnabled =
                if (platform.os == "windows") longPaths() else null,
            memcgDelegated =
                if (platform.os == "linux") memcgDelegated() else null,
            ciRunners = ciRunners(),
            probedAtMillis = clock(),
        )
    }

    /**
     * A memory sample. On Linux it reads `/proc/meminfo`, on macOS `sysctl`
     * and `vm_stat`; otherwise, or when those yield nothing, the JVM's
     * operating-system bean is used.
     */
    suspend fun memory(): MemorySnapshot =
        when (platform.os) {
            "linux" ->
                files.readText("/proc/meminfo")?.let(HostParsers::parseMeminfo)
                    ?: mxBeanMemory("OperatingSystemMXBean")

            "macos" -> {
                val total = command(listOf("sysctl", "-n", "hw.memsize"))?.trim()?.toLongOrNull()
                val available = command(listOf("vm_stat"))?.let(HostParsers::parseVmStatAvailable)
                // The JVM bean replaces the sample only when both values are missing; a single
                // value is reported as is.
                if (total == null && available == null) {
                    mxBeanMemory("OperatingSystemMXBean")
                } else {
                    MemorySnapshot(total, available, null, "sysctl hw.memsize + vm_stat")
                }
            }

            else -> mxBeanMemory("GlobalMemoryStatusEx")
        }

    /**
     * A process-table sample for the CI-worker counter. A failed sample is
     * counted as an empty process table.
     */
    fun ciRunners(): CiRunnerCount =
        HostParsers.countCiRunners(runCatching { processes.list() }.getOrElse { emptyList() })

    /**
     * path is null only when no binary was found; error is set only when a found binary failed.
     */
    private data class NvidiaResult(
        val gpus: List<NvidiaGpu>,
        val path: String?,
        val error: String?,
    )

    private suspend fun nvidia(): NvidiaResult {
        val path =
            when (platform.os) {
                "linux" ->
                    files.which("nvidia-smi", pathEnv(), listOf("/usr/bin", "/usr/local/nvidia/bin", "/usr/local/bin"))

                "windows" -> {
                    val systemRoot = envValue("SystemRoot") ?: "C:\\Windows"
                    val known =
                        File(File(systemRoot, "System32"), "nvidia-smi.exe").path
                    // On Windows the fixed System32 copy is used when it exists; otherwise the
                    // PATH search decides, and no hit ends with an empty, error-free result.
                    files.takeIf { it.exists(known) }?.let { known }
                        ?: files.which("nvidia-smi.exe", pathEnv())
                }

                else -> null
            } ?: return NvidiaResult(emptyList(), null, null)

        val out = commands.run(
            listOf(
                path,
                "--query-gpu=name,driver_version,compute_cap,memory.total",
                "--format=csv,noheader,nounits",
            ),
            env,
            timeoutMillis,
        )
        if (!out.succeeded) {
            // The tool is present but failed: keep its path and record the
            // failure next to it instead of a silently empty list.
            val reason = when {
                out.timedOut ->
                    "nvidia-smi did not answer within ${timeoutMillis / 1000} s (broken driver?)"

                out.spawnError != null ->
                    "nvidia-smi could not start: ${out.spawnError}"

                else -> {
                    // The stderr tail is preferred; stdout is the fallback only when stderr is
                    // blank, since some failures are printed there.
                    val detail = out.stderrTail.ifBlank { out.stdout }
                    "nvidia-smi exited ${out.exitCode}: ${firstLine(detail)}"
                }
            }
            // The path is kept even on failure so the report shows which binary was tried.
            return NvidiaResult(emptyList(), path, reason)
        }
        return NvidiaResult(HostParsers.parseNvidiaSmiCsv(out.stdout), path, null)
    }

    private suspend fun rocm(): List<String>? {
        // null means no ROCm install. An empty list means it is installed but rocminfo is missing
        // or failed.
        if (platform.os != "linux" || !files.exists("/opt/rocm")) return null
        val rocminfo =
            files.which("rocminfo", pathEnv(), listOf("/opt/rocm/bin")) ?: return emptyList()
        val out = command(listOf(rocminfo)) ?: return emptyList()
        return HostParsers.parseRocminfoAgents(out)
    }

    private suspend fun longPaths(): Boolean? {
        val out = command(
            listOf(
                "reg",
                "query",
                "HKLM\\SYSTEM\\CurrentControlSet\\Control\\FileSystem",
                "/v",
                "LongPathsEnabled",
            ),
        ) ?: return null
        // null when the value is not found; any non-zero DWORD counts as enabled.
        return HostParsers.parseRegQueryDword(out, "LongPathsEnabled")?.let { it != 0L }
    }

    /**
     * null when the uid cannot be read. false when the user's cgroup controllers file is absent.
     * true only when the memory controller is delegated and systemd-run is found.
     */
    private fun memcgDelegated(): Boolean? {
        val status = files.readText("/proc/self/status") ?: return null
        val uid = HostParsers.parseUid(status) ?: return null
        val controllers =
            files.readText("/sys/fs/cgroup/user.slice/user-$uid.slice/user@$uid.service/cgroup.controllers")
                ?: return false
        val systemdRun = files.which("systemd-run", pathEnv(), listOf("/usr/bin", "/bin")) != null
        return HostParsers.parseCgroupControllers(controllers).contains("memory") && systemdRun
    }

    private suspend fun hostName(): String? {
        // Cheapest sources first — both come from the environment.
        envValue("HOSTNAME")?.let { return it }
        envValue("COMPUTERNAME")?.let { return it }
        if (platform.os == "linux") {
            // A blank hostname file falls through to the hostname command.
            files.readText("/proc/sys/kernel/hostname")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return command(listOf("hostname"))?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun distro(macVersion: String?): String? =
        when (platform.os) {
            "macos" -> macVersion?.let { "macOS $it" }
            "windows" ->
                listOfNotNull(properties("os.name"), properties("os.version"))
                    .joinToString(" ")
                    .ifBlank { null }

            "linux" ->
                // The branded build's own identity mark wins over the
                // neutral reading.
                files.readText("/etc/dgx-release")?.let(HostParsers::parseDgxRelease)
                    ?: files.readText("/etc/os-release")?.let(HostParsers::parseOsReleasePrettyName)

            else -> properties("os.name")
        }

    private suspend fun cpuBrand(): String? =
        when {
            platform.os == "macos" ->
                command(listOf("sysctl", "-n", "machdep.cpu.brand_string"))?.trim()?.takeIf { it.isNotEmpty() }

            platform.os == "linux" ->
                files.readText("/proc/cpuinfo")?.let(HostParsers::parseCpuinfoModel)

            else -> envValue("PROCESSOR_IDENTIFIER") // Windows fallback
        }

    private fun mxBeanMemory(source: String): MemorySnapshot {
        val mx = runCatching {
            // The cast yields null on JVMs without the com.sun bean, and the snapshot then carries
            // no values and no source.
            ManagementFactory.getOperatingSystemMXBean()
                as? com.sun.management.OperatingSystemMXBean
        }.getOrNull()
        return MemorySnapshot(
            runCatching { mx?.totalMemorySize }.getOrNull()?.takeIf { it > 0 },
            runCatching { mx?.freeMemorySize }.getOrNull()?.takeIf { it >= 0 },
            null,
            if (mx != null) source else null,
        )
    }

    /**
     * A timeout, a spawn error and a non-zero exit all collapse to null.
     */
    private suspend fun command(argv: List<String>): String? {
        val out = commands.run(argv, env, timeoutMillis)
        return if (out.succeeded) out.stdout else null
    }

    private fun pathEnv(): String? = envValue("PATH")

    /** Environment value (trimmed, non-blank) — on Windows the lookup falls
     *  back to a case-insensitive match like the OS. */
    private fun envValue(name: String): String? {
        // The exact key is tried first; the case-insensitive scan runs only on Windows, where env
        // names ignore case.
        val value = parentEnv[name] ?: windowsEnvIgnoringCase(name)
        return value?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun windowsEnvIgnoringCase(name: String): String? =
        if (platform.os == "windows") {
            parentEnv.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
        } else {
            null
        }

    /** First non-blank line, bounded for the failure-reason field. */
    private fun firstLine(text: String): String =
        text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(200).orEmpty()

    companion object {
        // This applies per spawned command, so a full probe can take several multiples of it.
        const val DEFAULT_TIMEOUT_MILLIS = 10_000L
    }
}
