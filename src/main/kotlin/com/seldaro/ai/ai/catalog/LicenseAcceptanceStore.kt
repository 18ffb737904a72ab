package com.seldaro.ai.ai.catalog

import com.seldaro.ai.platform.PlatformProvider
import kotlin.math.max

private const val FILE_NAME = "license-acceptances.json"

/** The on-disk location for the acceptance store, in the database file's directory. */
fun licenseAcceptancesPath(provider: PlatformProvider): String {
    val dbPath = provider.databasePath
    val slash = max(dbPath.lastIndexOf('/'), dbPath.lastIndexOf('\\'))
    // Index -1 (no separator) or 0, as in "/app.db", falls back to the bare file name.
    return if (slash <= 0) FILE_NAME else dbPath.substring(0, slash) + "/" + FILE_NAME
}
