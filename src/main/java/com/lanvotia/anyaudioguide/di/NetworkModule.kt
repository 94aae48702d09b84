package com.lanvotia.anyaudioguide.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * The Ktor client for the app's backend, on the OkHttp engine. Callers send and read their
     * DTOs with setBody(dto) / body<T>() through the shared [Json], and check status codes
     * themselves (non-2xx responses do not throw).
     */
    @Provides
    @Singleton
    fun provideHttpClient(json: Json): HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(json)
        }
        // setBody(dto) without a content type sends the DTO as JSON; multipart and other prepared
        // bodies keep their own type.
        install(createClientPlugin("JsonBodies") {
            onRequest { request: HttpRequestBuilder, content: Any ->
                if (content !is OutgoingContent && request.contentType() == null) {
                    request.contentType(ContentType.Application.Json)
                }
            }
        })
        // Guide turns, speech and transcription can take a while; a stalled call ends in
        // HttpRequestTimeoutException, which the callers treat as a failed attempt.
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 120_000
            requestTimeoutMillis = 180_000
        }
    }
}
