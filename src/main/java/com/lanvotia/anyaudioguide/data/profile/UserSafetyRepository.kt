/*
 * Keeps the signed-in user's block list and the set of user ids to withhold communication from, in
 * two state flows that callers observe. refreshBlocks replaces both flows from the server.
 * blockUser and unblockUser call the server first and change local state only after the request
 * succeeds, so a thrown ApiException leaves the flows as they were. apiError turns failed
 * responses into ApiException, using the server's error text when it parses. clearLocal empties
 * both flows without a network call.
 */
package com.lanvotia.anyaudioguide.data.profile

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
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class UserSafetyRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
) {
    /**
     * Built by refreshBlocks from the server's list, or from the blocked ids when that list is
     * empty; each assignment replaces the whole set, so collectors see one new value.
     */
    private val _noCommsUserIds = MutableStateFlow<Set<Long>>(emptySet())
    val noCommsUserIds: StateFlow<Set<Long>> = _noCommsUserIds.asStateFlow()

    private val _blockedUsers = MutableStateFlow<List<BlockedUser>>(emptyList())
    val blockedUsers: StateFlow<List<BlockedUser>> = _blockedUsers.asStateFlow()

    suspend fun refreshBlocks() {
        val response = authorizedHttp.get("${auth.apiRoot()}v1/me/blocks")
        if (!response.status.isSuccess()) {
            throw apiError(context.getString(R.string.api_step_blocks), response.status.value, response.bodyAsText())
        }
        val body = response.body<BlocksResponse>()
        // Fall back to bare ids when the server sends no user details.
        val users = body.blocked_users.ifEmpty {
            body.blocked_user_ids.map { BlockedUser(userId = it) }
        }
        _blockedUsers.value = users
        // Example: with no_comms and blocked_users both empty and blocked_user_ids [5, 7], users
        // holds entries for 5 and 7 and the set becomes {5, 7}; toSet collapses the ids that both
        // sources add.
        _noCommsUserIds.value = (body.no_comms_user_ids.ifEmpty {
            users.map { it.userId } + body.blocked_user_ids
        }).toSet()
    }

    suspend fun blockUser(userId: Long) {
        val response = authorizedHttp.post("${auth.apiRoot()}v1/me/blocks") {
            setBody(TextContent(json.encodeToString(BlockRequest(userId)), ContentType.Application.Json))
        }
        if (!response.status.isSuccess()) {
            throw apiError(context.getString(R.string.api_step_block_user), response.status.value, response.bodyAsText())
        }
        // The none check stops a repeated block of the same id from adding a second entry; the new
        // entry has no display name until the next refresh.
        _noCommsUserIds.value = _noCommsUserIds.value + userId
        if (_blockedUsers.value.none { it.userId == userId }) {
            _blockedUsers.value = _blockedUsers.value + BlockedUser(userId = userId)
        }
    }

    suspend fun unblockUser(userId: Long) {
        val response = authorizedHttp.delete("${auth.apiRoot()}v1/me/blocks/$userId")
        if (!response.status.isSuccess()) {
            throw apiError(context.getString(R.string.api_step_unblock_user), response.status.value, response.bodyAsText())
        }
        // When refreshBlocks succeeds it overwrites both flows with server state, so this local
        // filter only matters when the refresh throws.
        _blockedUsers.value = _blockedUsers.value.filterNot { it.userId == userId }
        // If the refresh fails, drop the id locally instead.
        runCatching { refreshBlocks() }.onFailure {
            _noCommsUserIds.value = _noCommsUserIds.value - userId
        }
    }

    /**
     * Resets both flows to their starting empty values, with no server call.
     */
    fun clearLocal() {
        _noCommsUserIds.value = emptySet()
        _blockedUsers.value = emptyList()
    }

    /**
     * Keys missing from the response decode to empty lists, which is what triggers the fallbacks
     * in refreshBlocks.
     */
    @Serializable
    private data class BlocksResponse(
        val blocked_user_ids: List<Long> = emptyList(),
        val blocked_users: List<BlockedUser> = emptyList(),
        val no_comms_user_ids: List<Long> = emptyList(),
    )

    @Serializable
    data class BlockedUser(
        @SerialName("user_id") val userId: Long,
        @SerialName("display_name") val displayName: String = "",
        @SerialName("created_at") val createdAt: String = "",
    )

    @Serializable
    private data class BlockRequest(val user_id: Long)

    @Serializable
    private data class ErrorBody(val error: String = "")

    private suspend fun apiError(step: String, status: Int, bodyText: String): ApiException {
        /**
         * The localized step message is used only when decoding the body as ErrorBody throws.
         */
        val msg = runCatching {
            json.decodeFromString<ErrorBody>(bodyText).error
        }.getOrElse {
            context.getString(R.string.api_step_failed, step, status)
        }
        return ApiException(status, msg)
    }
}
