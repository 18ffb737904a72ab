/*
 * Compares dotted version strings and lists or installs marketplace templates through the shared
 * compute-template client. Both network calls turn thrown exceptions into a failed Result, so
 * callers handle one error path.
 */
package com.seldaro.ai.marketplace

import com.seldaro.compute.feature.template.model.ComputeTemplate
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.network.ComputeTemplateNetwork

// Marketplace SDK integration.
//
// All marketplace traffic goes through the compute-template service via the
// shared `ComputeTemplateNetwork` client. Listings are returned in the
// `ComputeTemplate` shape.
private const val TAG = "MarketplaceService"

/**
 * Compares two dotted numeric versions segment by segment; anything after '-' or
 * '+' is ignored and missing or non-numeric segments count as 0. Returns a
 * negative number, zero or a positive number.
 */
internal fun compareSemver(a: String, b: String): Int {
    // Suffixes after '-' or '+' are dropped and each segment keeps only its leading digits, so
    // "1.2.3-beta" gives [1, 2, 3] and "10rc" gives 10.
    val pa = a.substringBefore('-').substringBefore('+').split('.').map {
        it.takeWhile { ch -> ch.isDigit() }.toIntOrNull() ?: 0
    }
    val pb = b.substringBefore('-').substringBefore('+').split('.').map {
        it.takeWhile { ch -> ch.isDigit() }.toIntOrNull() ?: 0
    }
    // The shorter list is padded with zeros, so "1.2" equals "1.2.0".
    val n = maxOf(pa.size, pb.size)
    for (i in 0 until n) {
        val x = pa.getOrElse(i) { 0 }
        val y = pb.getOrElse(i) { 0 }
        // Segments compare as numbers, not text, so "1.10" is greater than "1.9".
        if (x != y) return x.compareTo(y)
    }
    // Equal after padding, e.g. "2.0" against "2.0.0+build" gives 0.
    return 0
}

/**
 * Lists marketplace templates for a kind + search query through the SDK network
 * client. Exceptions are returned as a failed result.
 */
internal suspend fun sdkListMarketplaceTemplates(
    kind: String,
    query: String?,
): Result<List<ComputeTemplate>> {
    return try {
        // The client is obtained inside the try, so a failure to get it also comes back as a
        // failed Result.
        val client = ComputeTemplateNetwork.shared()
        val result = client.listMarketplaceTemplatesAsync(
            ListMarketplaceComputeTemplatesRequest(
                kind = kind,
                query = query,
            )
        )
        // A failed client result passes through unchanged. Only a success is mapped to its
        // payload.
        result.map { results -> results.payload }
    } catch (error: Exception) {
        Result.failure(error)
    }
}

/**
 * Installs a marketplace template through the SDK install endpoint. Fails when
 * the response carries no template; exceptions are returned as a failed result.
 */
internal suspend fun sdkInstallTemplate(
    templateId: String,
): Result<ComputeTemplate> {
    return try {
        // As in the listing call, getting the client sits inside the try.
        val client = ComputeTemplateNetwork.shared()
        val result = client.installTemplateAsync(
            InstallComputeTemplateRequest(templateId = templateId)
        )
        // mapCatching turns the missing-payload error into a failed result instead of throwing.
        result.mapCatching { response ->
            response.payload ?: error("Install returned no template")
        }
    } catch (error: Exception) {
        Result.failure(error)
    }
}
