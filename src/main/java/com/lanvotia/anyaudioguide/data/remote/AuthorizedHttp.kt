package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Bearer-token HTTP helper for raw `ktor-client` calls: one request, then — on a 401 —
 * a single token refresh and one replay with the new token. A failed refresh or a failed
 * replay hands back the original 401 response instead of throwing.
 */
@Singleton
class AuthorizedHttp @Inject constructor(
  @ApplicationContext private val context: Context,
  private val httpClient: HttpClient,
  private val auth: AuthRepository,
  private val log: AppLogger,
) {
  /** Build the bearer-headed [HttpRequestBuilder] for [method] and run it through the
   *  replay-once-on-401 dance. Returns the final response — a refresh or replay that
   *  fails hands back the original 401 rather than throwing.
   *
   *  `replaySafe` opts into one transport-level retry when a reused pooled socket
   *  dies before any bytes arrive (a stale keepalive connection — "unexpected end of
   *  stream"). It defaults to whether [method] is in [REPLAY_SAFE_METHODS].
   */
  suspend fun request(
    method: HttpMethod,
    url: String,
    replaySafe: Boolean = method in REPLAY_SAFE_METHODS,
    builder: HttpRequestBuilder.() -> Unit = {},
  ): HttpResponse {
    // The elapsed time covers the whole sequence, including any refresh and replay.
    val startedAtMs = System.currentTimeMillis()
    // A TRANSPORT failure (DNS/connect/timeout) becomes a terminal service-unavailable
    // exception carrying the localized apology.
    val firstResponse = try {
      send(method, url, replaySafe, builder)
    } catch (ioe: IOException) {
      throw unreachable(ioe)
    }
    // Every status except 401, including 403 and 5xx, is returned without a refresh.
    if (firstResponse.status != HttpStatusCode.Unauthorized) {
      logHttp(method, url, firstResponse.status.value, System.currentTimeMillis() - startedAtMs, refreshed = false)
      return firstResponse
    }

    // 401 → one refresh, then one replay. A failed refresh hands back the original 401.
    try {
      auth.refreshAccessToken()
    } catch (ioe: IOException) {
      // Transport error during refresh → terminal unavailable (same as the outer catch).
      throw unreachable(ioe)
    } catch (ce: CancellationException) {
      throw ce
    } catch (_: Exception) {
      logHttp(method, url, firstResponse.status.value, System.currentTimeMillis() - startedAtMs, refreshed = false)
      return firstResponse
    }
    val retried = try {
      send(method, url, replaySafe, builder)
    } catch (ioe: IOException) {
      throw unreachable(ioe)
    } catch (ce: CancellationException) {
      throw ce
    } catch (_: Exception) {
      logHttp(method, url, firstResponse.status.value, System.currentTimeMillis() - startedAtMs, refreshed = false)
      return firstResponse
    }
    // A second 401 is returned as is; there is never a second refresh.
    logHttp(method, url, retried.status.value, System.currentTimeMillis() - startedAtMs, refreshed = true)
    return retried
  }

  /**
   * One wire attempt, then — iff [replaySafe] and the failure is specifically a stale
   * pooled socket (see [isStaleConnection]) — exactly one more attempt on a fresh
   * connection. Every other `IOException` propagates untouched, so the service-down
   * taxonomy ([unreachable]) still owns DNS/connect/timeout failures. Fresh-attempt
   * failure surfaces normally; this is not a loop and not an unbounded retry.
   */
  private suspend fun send(
    method: HttpMethod,
    url: String,
    replaySafe: Boolean,
    builder: HttpRequestBuilder.() -> Unit,
  ): HttpResponse {
    return try {
      exchange(method, url, builder)
    } catch (ioe: IOException) {
      // Only stale-socket errors are retried. Anything else, or any error when replaySafe is
      // false, is rethrown unchanged for unreachable to classify.
      if (!replaySafe || !isStaleConnection(ioe)) {
        throw ioe
      }
      // Metadata only — never the URL or any payload.
      log.warn(
        AppLogger.Area.NETWORK,
        "http_stale_retry",
        "${method.value} ${ioe.javaClass.simpleName}",
      )
      // If this fresh attempt also fails, its IOException propagates, and request turns it into
      // unreachable.
      exchange(method, url, builder)
    }
  }

  /** One full request/response round-trip on whatever socket the pool hands out. */
  private suspend fun exchange(
    method: HttpMethod,
    url: String,
    builder: HttpRequestBuilder.() -> Unit,
  ): HttpResponse {
    val req = HttpRequestBuilder()
    req.url(url)
    req.method = method
    // The token is read on every exchange, so the replay after refreshAccessToken sends the
    // refreshed token without rebuilding the request. The caller's builder runs after this header
    // is set.
    val token = auth.bearerAccessToken()
    req.header(HttpHeaders.Authorization, "Bearer $token")
    req.builder()
    // Runs the prebuilt request as-is.
    return HttpStatement(req, httpClient).execute()
  }

  /**
   * A REUSED keepalive socket died before any bytes arrived — the OS/server (or an
   * intervening NAT) closed it while it sat in the pool. A FRESH connect never fails
   * this way ("connection refused" / "host unknown"), so this discriminator keeps
   * the retry off genuine outages.
   */
  private fun isStaleConnection(ioe: IOException): Boolean {
    // A null message becomes empty, so it never counts as stale and is never retried.
    val msg = ioe.message.orEmpty()
    return msg.contains("unexpected end of stream", ignoreCase = true) ||
      msg.contains("connection reset", ignoreCase = true) ||
      msg.contains("stream was reset", ignoreCase = true)
  }

  /**
   * Transport/DNS/connect/timeout → a single terminal service-unavailable taxonomy with
   * the LOCALIZED apology as `message`. The exception class and `ioe.message` are
   * `warn`-logged for triage.
   */
  private fun unreachable(ioe: IOException): ApiException {
    // Unlike the stale-retry log, this one includes the exception message.
    log.warn(
      AppLogger.Area.NETWORK,
      "http_unreachable",
      "${ioe.javaClass.simpleName}: ${ioe.message}",
    )
    return ApiException(
      null,
      GuideServiceUnavailable.apology(context),
      true,
      serverUnreachable = true,
      cause = ioe,
    )
  }

  suspend fun get(url: String, builder: HttpRequestBuilder.() -> Unit = {}) =
    request(HttpMethod.Get, url, builder = builder)

  /** POSTs are not replayed on a stale connection unless the caller opts in with
   *  [replaySafe]. */
  suspend fun post(
    url: String,
    replaySafe: Boolean = false,
    builder: HttpRequestBuilder.() -> Unit = {},
  ) = request(HttpMethod.Post, url, replaySafe, builder)

  /**
   * Patch is not in REPLAY_SAFE_METHODS and has no opt-in here, so it is never replayed on a stale
   * socket.
   */
  suspend fun patch(url: String, builder: HttpRequestBuilder.() -> Unit = {}) =
    request(HttpMethod.Patch, url, builder = builder)

  suspend fun put(url: String, builder: HttpRequestBuilder.() -> Unit = {}) =
    request(HttpMethod.Put, url, builder = builder)

  suspend fun delete(url: String, builder: HttpRequestBuilder.() -> Unit = {}) =
    request(HttpMethod.Delete, url, builder = builder)

  private fun logHttp(method: HttpMethod, url: String, status: Int, elapsedMs: Long, refreshed: Boolean) {
    val path = "/" + url.substringAfter("://").substringAfter('/')
    log.network(
      "http",
      "${method.value} $path status=$status ms=$elapsedMs${if (refreshed) " refreshed=true" else ""}",
    )
  }

  /**
   * Post and Patch are left out, so they are not replayed on a stale socket by default.
   */
  private companion object {
    /** Idempotent methods that are replayed on a stale pooled connection by default. */
    val REPLAY_SAFE_METHODS: Set<HttpMethod> = setOf(
      HttpMethod.Get,
      HttpMethod.Head,
      HttpMethod.Put,
      HttpMethod.Delete,
      HttpMethod.Options,
    )
  }
}
