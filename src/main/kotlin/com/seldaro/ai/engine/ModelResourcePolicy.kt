/*
 * Checks before a download whether a model fits. Disk space is refused when the free space is
 * known and below the weight size plus a fixed headroom. RAM is only warned about, and only when
 * nothing was refused. A null free-disk or total-RAM figure skips that test.
 */
package com.seldaro.ai.engine

/**
 * Pre-download resource check: refuse downloads that would starve the disk,
 * warn when the declared RAM floor exceeds the machine's total RAM.
 */
object ModelResourcePolicy {

    /** Room left free after an install, on top of the weights themselves. */
    const val DISK_HEADROOM_BYTES: Long = 512L * 1024 * 1024

    /**
     * This is 1024³, so every GB in the messages is a binary gigabyte.
     */
    private const val BYTES_PER_GB: Double = 1_073_741_824.0

    fun check(
        label: String,
        requiredBytes: Long,
        minRamGB: Double,
        freeDiskBytes: Long?,
        totalRamBytes: Long?,
    ): ModelResourceVerdict {
        val neededDiskBytes = requiredBytes + DISK_HEADROOM_BYTES

        // The check is strict, so free space exactly equal to the weights plus headroom still
        // passes.
        val refusal = freeDiskBytes
            ?.takeIf { it < neededDiskBytes }
            ?.let { free ->
                "Not enough disk space for $label. It needs " +
                    "${formatBytes(requiredBytes)} of weights plus " +
                    "${formatBytes(DISK_HEADROOM_BYTES)} of working room " +
                    "(${formatBytes(neededDiskBytes)} total), but only " +
                    "${formatBytes(free)} is free where models are stored. " +
                    "Free up ${formatBytes(neededDiskBytes - free)} and retry."
            }

        val warning = if (refusal == null && totalRamBytes != null && minRamGB > 0) {
            // For example, a minRamGB of 1.5 becomes 1610612736 bytes.
            val neededRamBytes = (minRamGB * BYTES_PER_GB).toLong()
            if (totalRamBytes < neededRamBytes) {
                "$label wants ${formatGb(minRamGB)} of RAM and this machine " +
                    "has ${formatBytes(totalRamBytes)}. It will still install and " +
                    "run, but expect swapping and slow first tokens."
            } else null
        } else null

        return ModelResourceVerdict(refusal = refusal, warning = warning)
    }

    fun formatBytes(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        val gb = bytes / BYTES_PER_GB
        // The value is truncated to one decimal, not rounded. For example, 1.5 × 1024³ bytes shows
        // as "1.5 GB", and 1.99 GB shows as "1.9 GB". Below 1 GB, whole megabytes are shown
        // truncated, so 536870912 bytes shows as "512 MB".
        return if (gb >= 1.0) "${(gb * 10).toLong() / 10}.${(gb * 10).toLong() % 10} GB"
        else "${bytes / 1024 / 1024} MB"
    }

    /**
     * Whole values print without a decimal, so 8.0 becomes "8 GB". Other values are truncated to
     * one decimal, so 7.56 becomes "7.5 GB".
     */
    fun formatGb(gb: Double): String =
        if (gb == gb.toLong().toDouble()) "${gb.toLong()} GB"
        else "${(gb * 10).toLong() / 10}.${(gb * 10).toLong() % 10} GB"
}
