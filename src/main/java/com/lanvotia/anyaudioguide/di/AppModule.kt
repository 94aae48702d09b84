package com.lanvotia.anyaudioguide.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/** App-wide bindings that belong to no single layer. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * The one Json shared by the repositories and the HttpClient. Unknown keys from the server are
     * skipped, default values are sent, and null fields are left out of request bodies.
     */
    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
}
