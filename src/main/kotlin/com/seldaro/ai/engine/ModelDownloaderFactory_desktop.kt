package com.seldaro.ai.engine

import io.ktor.client.HttpClient

/** On desktop the model directory is a plain filesystem path. */
fun createModelDownloader(httpClient: HttpClient, modelDirectory: String): Any? =
    ModelDownloader(httpClient, modelDirectory)
