/*
 * Calls the backend's billing endpoints through an authorized HTTP client and builds each URL from
 * the auth repository's API root. Products and entitlement are plain GETs, while verify posts the
 * product id, purchase token and order id as JSON and returns the resulting entitlement. Every
 * non-success status becomes an ApiException through apiError.
 */
package com.lanvotia.anyaudioguide.data.billing

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class BillingRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
) {

    suspend fun products(): BillingProductsResponse {
        val response = authorizedHttp.get("${auth.apiRoot()}v1/billing/products")
        // The body is read as text only on failure, so apiError sees the raw server payload.
        if (!response.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_billing_products),
                response.status.value,
                response.bodyAsText(),
            )
        }
        return response.body()
    }

    suspend fun entitlement(): BillingEntitlementDto {
        val response = authorizedHttp.get("${auth.apiRoot()}v1/billing/entitlement")
        if (!response.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_billing_entitlement),
                response.status.value,
                response.bodyAsText(),
            )
        }
        return response.body()
    }

    /**
     * orderId defaults to empty, so callers without an order id still send the field; the body is
     * serialized here with the injected Json and sent as TextContent typed as JSON.
     */
    suspend fun verify(productId: String, purchaseToken: String, orderId: String = ""): BillingEntitlementDto {
        val response = authorizedHttp.post("${auth.apiRoot()}v1/billing/verify") {
            setBody(
                TextContent(
                    json.encodeToString(
                        BillingVerifyRequest.serializer(),
                        BillingVerifyRequest(productId, purchaseToken, orderId),
                    ),
                    ContentType.Application.Json,
                ),
            )
        }
        if (!response.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_billing_verify),
                response.status.value,
                response.bodyAsText(),
            )
        }
        return response.body()
    }

    /** دیباگ: بدون Play Billing. */
    suspend fun verifyDev(productId: String): BillingEntitlementDto =
        verify(productId, "dev-${UUID.randomUUID()}", "dev-order")

    private fun apiError(step: String, status: Int, bodyText: String): ApiException {
        // If the body is not JSON matching ErrorBody, for example an HTML page or empty text,
        // decoding throws. The localized message built from the step name and the status code,
        // such as 500, is then used instead.
        val message = runCatching {
            json.decodeFromString(ErrorBody.serializer(), bodyText).error
        }.getOrElse { context.getString(R.string.api_step_failed, step, status) }
        return ApiException(status, message)
    }
}
