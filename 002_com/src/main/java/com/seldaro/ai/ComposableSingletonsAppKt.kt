/*
 * Supplies navigation-destination lambdas, each run in an AnimatedContentScope with its
 * NavBackStackEntry, which every lambda ignores. Each lambda renders one screen, and the services
 * it needs come from Koin through koinInject during composition, so they must be registered before
 * the route is shown.
 */
@file:Suppress("FunctionName", "ktlint:standard:function-naming")

package com.seldaro.ai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import org.koin.compose.koinInject

// The route lambdas of ComposableSingletonsAppKt whose screens are not in the build yet; they join
// the object in src/main/kotlin once their screens are in.
internal object ComposableSingletonsAppKtRoutes {
    /**
     * Both services are passed by position, so the store-then-submitter order must match the
     * screen's parameter order.
     */
    internal val `agentRunsRoute`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
        com.seldaro.ai.ui.screens.AgentRunsScreen(
            koinInject<com.seldaro.ai.agent.AgentRunStore>(),
            koinInject<com.seldaro.ai.agent.ComputeAgentSubmitter>(),
        )
    }

    /**
     * No type is given, so Koin resolves whatever type the screen's marketplace parameter
     * declares.
     */
    internal val `marketplaceRoute`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
        com.seldaro.ai.ui.screens.MarketplaceScreen(
            marketplace = koinInject(),
        )
    }

    internal val `storeAgentRoute`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
        com.seldaro.ai.ui.screens.StoreAgentScreen(
            commerceService = koinInject(),
        )
    }

    /**
     * No dependencies and no route arguments are read.
     */
    internal val `webPreviewRoute`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
        com.seldaro.ai.ui.screens.WebPreviewScreen()
    }

    internal val `modelsHubRoute`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
        com.seldaro.ai.ui.screens.models.ModelsHubScreen()
    }

    /**
     * The explicit type fixes the Koin lookup to GatewayCatalogService, which the catalog
     * parameter must accept.
     */
    internal val `gatewayCatalogRoute`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
        com.seldaro.ai.ui.screens.GatewayCatalogScreen(
            catalog = koinInject<com.seldaro.ai.admin.GatewayCatalogService>(),
        )
    }

    internal val `onboardingRoute`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _: NavBackStackEntry ->
        com.seldaro.ai.ui.screens.OnboardingScreen()
    }
}
