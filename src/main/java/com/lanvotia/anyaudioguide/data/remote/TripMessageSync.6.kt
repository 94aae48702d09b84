package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.TextContent
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripMessageSync @Inject constructor(
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val log: AppLogger,
) {
    companion object

    private fun HttpRequestBuilder.setJsonBody(body: String) {
        setBody(TextContent(body, ContentType.Application.Json))
    }

    // Uploads the image as multipart form data; returns the new media id, or null on failure.
    private suspend fun uploadImage(
        serverTripId: Long,
        file: File,
    ): Long? {
        // Any exception from reading the file, the request or parsing ends in the logging branch
        // below and returns null.
        return runCatching {
            val ext = file.extension.lowercase()
            // Matched on the lowercased extension, so "PNG" counts as PNG; any other or missing
            // extension is labelled JPEG.
            val contentType =
                when (ext) {
                    "png" -> "image/png"
                    "webp" -> "image/webp"
                    else -> "image/jpeg"
                }
            val form =
                formData {
                    // The whole file is read into memory before sending.
                    val bytes = file.readBytes()
                    append(
                        "file",
                        bytes,
                        Headers.build {
                            append(HttpHeaders.ContentType, contentType)
                            append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                        },
                    )
                    append("kind", "image")
                    append("trip_id", serverTripId.toString())
                }
            val resp =
                authorizedHttp.post(auth.apiRoot() + "v1/media") {
                    setMultipartBody(form)
                }
            // Both 201 and 200 count as success; any other status is logged and gives null without
            // reading the body.
            if (resp.status != HttpStatusCode.Created && resp.status != HttpStatusCode.OK) {
                log.ui("guest_image_upload_http", "status=${resp.status.value}")
                return@runCatching null
            }
            val dto: UploadedMediaDto = resp.body()
            // A non-positive id is treated as failure, so callers get null rather than 0.
            dto.id.takeIf { it > 0 }
        }.getOrElse {
            log.ui("guest_image_upload_err", it.message ?: "")
            null
        }
    }

    private fun HttpRequestBuilder.setMultipartBody(form: List<PartData>) {
        setBody(MultiPartFormDataContent(form))
    }
}
