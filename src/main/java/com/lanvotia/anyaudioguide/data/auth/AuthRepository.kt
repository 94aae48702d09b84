package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: HttpClient,
    private val json: Json,
    private val localAccountCacheCleaner: LocalAccountCacheCleaner,
    private val biometricLoginManager: BiometricLoginManager,
) {
    private var launchAccountLoaded = false

    @Volatile
    private var launchEpoch = 0
    private var launchVoice: Map<String, String>? = null
    private var sessionGeneration = 0L

    private val tokenMutex = Mutex()
    private val launchAccountMutex = Mutex()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _signedInCached = MutableStateFlow(false)
    val signedInCached: StateFlow<Boolean> = _signedInCached.asStateFlow()
    private val _sessionHydrated = MutableStateFlow(false)
    val sessionHydrated: StateFlow<Boolean> = _sessionHydrated.asStateFlow()

    fun apiRoot(): String {
        val raw = "https://api.tour-backend.example/".trim().ifBlank { "https://api.tour-backend.example/" }
        return if (raw.endsWith("/")) raw else "$raw/"
    }

    fun aiBaseUrl(): String = "${apiRoot()}v1/ai/"

    val accountEmail = context.authDataStore.data.map { it[KEY_EMAIL] }
    val accountDisplayName = context.authDataStore.data.map { it[KEY_DISPLAY_NAME] }
    val signupReview = context.authDataStore.data.map { it[KEY_SIGNUP_REVIEW] }
    /**
     * Follows the cached token state, not the DataStore.
     */
    val isSignedIn: Flow<Boolean> = _signedInCached
    val lastUserId = context.authDataStore.data.map { it[KEY_USER_ID] }

    init {
        // A quick synchronous read gives signedInCached a value before the background migration
        // finishes. A failing read leaves it false instead of failing construction.
        runCatching { _signedInCached.value = readAccessToken().isNotBlank() }
        // Tokens are migrated before the token is read again, so a token still held only in the
        // old store counts as signed in. sessionHydrated is set last and still becomes true when
        // loading the launch account fails.
        scope.launch {
            migrateTokensFromDataStoreIfNeeded()
            _signedInCached.value = readAccessToken().isNotBlank()
            if (_signedInCached.value) {
                runCatching { loadLaunchAccount() }
            }
            _sessionHydrated.value = true
        }
        // This runs apart from hydration, so cache cleanup never delays sessionHydrated. Pending
        // media is restored only when a user id is stored, and pending trash is always deleted
        // afterwards.
        scope.launch {
            val userId = lastUserId.first()
            if (userId != null) {
                localAccountCacheCleaner.restorePendingMedia(userId)
            }
            localAccountCacheCleaner.deletePendingTrash()
        }
    }

    companion object {
        private const val SECURE_PREFS_NAME = "server_auth_secure"
        private const val SECURE_KEY_ACCESS = "access_token"
        private const val SECURE_KEY_REFRESH = "refresh_token"
        private const val SECURE_KEY_VERIFY_WAIT = "verify_wait_ticket"
        private const val SECURE_KEY_REAUTH_PASSWORD = "reauth_password"

        private val KEY_EMAIL = stringPreferencesKey("email")
        private val KEY_SIGNUP_REVIEW = stringPreferencesKey("signup_review")
        private val KEY_DISPLAY_NAME = stringPreferencesKey("display_name")
        private val KEY_USER_ID = longPreferencesKey("user_id")
        private val KEY_ACCESS = stringPreferencesKey("access_token")
        private val KEY_REFRESH = stringPreferencesKey("refresh_token")
    }

}
