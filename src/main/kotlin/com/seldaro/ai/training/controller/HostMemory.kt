package com.seldaro.ai.training.controller

/**
 * Host physical RAM. Any value may be null when the host cannot report it.
 *
 * On Linux this comes from `/proc/meminfo` `MemTotal`/`MemAvailable`; otherwise (or when that
 * cannot be read) it falls back to the JVM's [com.sun.management.OperatingSystemMXBean].
 */
data class HostMemory(val totalBytes: Long?, val availableBytes: Long?)
