/*
 * Stand-in for the app's own backend.
 *
 * The app talks to its own server at AuthRepository.apiRoot() (default https://api.tour-backend.example/),
 * which can't be had here. This small Ktor server takes its place on 127.0.0.1 for runs and tests:
 * point the app at it with AA_API_ROOT=http://127.0.0.1:<port>/ (the app then uses ws:// for its sockets).
 *
 * What it does for real (in memory, optionally saved to a JSON file): accounts (register, verify mail,
 * log in with access/refresh tokens, refresh, reset password, reauth, change password/email, pause,
 * delete), profiles and settings, voices, blocks, trips with plans and revisions, messages, media,
 * invites, members and bans, and the realtime events over v1/ws and v1/ws/verify-wait.
 * What is a plain stand-in: the AI endpoints (transcribe, guide turn, speech, plan from the interview)
 * build their answer from the request, and audio is a short WAV tone generated here; pictures are
 * generated PNGs. Billing verification answers unpaid. Mail is not sent: each mail is printed with its
 * link, and GET /stand-in/mail lists them (see README.md).
 *
 * Usage: java -jar target/stand-in-server.jar [port] [data.json]   (or env AA_STAND_IN_PORT / AA_STAND_IN_DATA)
 */
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// ---------------------------------------------------------------- JSON helpers

typealias Obj = MutableMap<String, JsonElement>

val JSON = Json { ignoreUnknownKeys = true; prettyPrint = false }

/** Any Kotlin value (String, Number, Boolean, null, JsonElement, List, Map) as JSON. */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.associate { it.first to j(it.second) })
fun mobj(vararg p: Pair<String, Any?>): Obj = LinkedHashMap(obj(*p))
fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonElement?.lng(): Long? = (this as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
fun JsonElement?.dbl(): Double? = (this as? JsonPrimitive)?.doubleOrNull
fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
fun JsonElement?.arr(): List<JsonElement> = (this as? JsonArray) ?: emptyList()
fun JsonElement?.objs(): List<Obj> = arr().mapNotNull { (it as? JsonObject)?.let { o -> LinkedHashMap(o) } }
fun Map<String, JsonElement>.s(k: String) = this[k].str()
fun Map<String, JsonElement>.l(k: String) = this[k].lng()
fun Map<String, JsonElement>.b(k: String) = this[k].bool()

/** The object without its private keys (those starting with "_"). */
fun Map<String, JsonElement>.pub(): JsonObject = JsonObject(filterKeys { !it.startsWith("_") })

fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
fun later(seconds: Long): String = Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString()
val rnd = SecureRandom()
fun token(n: Int = 32): String {
    val a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    return (1..n).map { a[rnd.nextInt(a.length)] }.joinToString("")
}

class Http(val status: Int, val body: JsonObject) : Exception(body.toString())
fun fail(status: Int, error: String, vararg extra: Pair<String, Any?>): Nothing = throw Http(status, obj("error" to error, *extra))
class Bytes(val contentType: String, val data: ByteArray, val status: Int = 200)
class Reply(val status: Int, val body: JsonElement)

// ---------------------------------------------------------------- state

/** Everything the server keeps; one lock ([tx]) guards it. */
object Db {
    var seq = 1000L
    val users = LinkedHashMap<Long, Obj>()
    val trips = LinkedHashMap<Long, Obj>()
    val messages = LinkedHashMap<Long, Obj>()
    /** token -> {kind: access|refresh|reauth|ticket|verify|reset|confirm-email, user_id, exp(ms), ...}. */
    val tokens = LinkedHashMap<String, Obj>()
    /** media id -> {id, content_type, filename, size_bytes, public_id, user_id}. */
    val media = LinkedHashMap<Long, Obj>()
    val bytes = HashMap<Long, ByteArray>()
    val mails = ArrayList<JsonObject>()
    var file: File? = null

    fun next() = ++seq

    fun save() {
        val f = file ?: return
        val root = obj(
            "seq" to seq,
            "users" to users.mapKeys { it.key.toString() }, "trips" to trips.mapKeys { it.key.toString() },
            "messages" to messages.mapKeys { it.key.toString() }, "tokens" to tokens,
            "media" to media.mapKeys { it.key.toString() }, "mails" to mails,
            "bytes" to bytes.entries.associate { it.key.toString() to Base64.getEncoder().encodeToString(it.value) },
        )
        f.writeText(root.toString())
    }

    fun load(f: File) {
        file = f
        if (!f.isFile) return
        val root = JSON.parseToJsonElement(f.readText()).jsonObject
        seq = root.l("seq") ?: seq
        fun <K> fill(m: MutableMap<K, Obj>, key: String, k: (String) -> K) =
            (root[key] as? JsonObject)?.forEach { (id, v) -> m[k(id)] = LinkedHashMap(v.jsonObject) }
        fill(users, "users") { it.toLong() }; fill(trips, "trips") { it.toLong() }
        fill(messages, "messages") { it.toLong() }; fill(tokens, "tokens") { it }; fill(media, "media") { it.toLong() }
        root["mails"].arr().forEach { mails += it.jsonObject }
        (root["bytes"] as? JsonObject)?.forEach { (id, v) -> bytes[id.toLong()] = Base64.getDecoder().decode(v.str()) }
    }
}

inline fun <T> tx(block: () -> T): T = synchronized(Db) { block() }

const val LINKS = "https://tourlinks.example"
val ACCESS_TTL_S = System.getenv("AA_STAND_IN_ACCESS_TTL_S")?.toLongOrNull() ?: 3600L

fun issue(kind: String, userId: Long, ttlS: Long, vararg extra: Pair<String, Any?>): String {
    val t = token()
    Db.tokens[t] = mobj("kind" to kind, "user_id" to userId, "exp" to System.currentTimeMillis() + ttlS * 1000, *extra)
    return t
}

/** The token's record when it is live and of [kind]. */
fun tokenRec(t: String?, kind: String): Obj? {
    val r = Db.tokens[t ?: return null] ?: return null
    if (r.s("kind") != kind) return null
    if ((r.l("exp") ?: 0) < System.currentTimeMillis()) { Db.tokens.remove(t); return null }
    return r
}

fun tokenUser(t: String?, kind: String): Obj? = tokenRec(t, kind)?.l("user_id")?.let { Db.users[it] }
fun revokeAll(userId: Long, vararg kinds: String) {
    Db.tokens.entries.removeIf { it.value.l("user_id") == userId && it.value.s("kind") in kinds }
}

fun uid(u: Map<String, JsonElement>) = u.l("id")!!

/** The app's PasswordPolicy: 10 to 128 characters with a letter and a number. */
fun checkPassword(pw: String?) {
    val p = pw.orEmpty()
    if (p.length !in 10..128) fail(400, "Password needs 10 to 128 characters")
    if (!p.any { it.isLetter() } || !p.any { it.isDigit() }) fail(400, "Password needs a letter and a number")
}
fun authUser(u: Map<String, JsonElement>) = obj(
    "id" to u.l("id"), "email" to u.s("email"), "display_name" to u.s("display_name"),
    "is_admin" to false, "role" to "user",
)

/** Fresh access and refresh tokens, as in TokenResponse. */
fun session(u: Obj, vararg extra: Pair<String, Any?>): JsonObject = obj(
    "user" to authUser(u),
    "access_token" to issue("access", uid(u), ACCESS_TTL_S),
    "refresh_token" to issue("refresh", uid(u), 90L * 24 * 3600),
    "signup_review" to "none", *extra,
)

fun userByEmail(email: String?): Obj? =
    Db.users.values.firstOrNull { it.s("email").equals(email?.trim(), ignoreCase = true) }

/** "Sends" a mail: prints it and keeps it for GET /stand-in/mail. */
fun mail(to: String, kind: String, userId: Long, path: String, vararg extra: Pair<String, Any?>): String {
    val t = issue(kind, userId, 24L * 3600, "email" to to, *extra)
    val link = "$LINKS/auth/$path?token=$t"
    Db.mails += obj("to" to to, "kind" to kind, "token" to t, "link" to link, "sent_at" to now())
    println("[mail] to=$to kind=$kind link=$link")
    return t
}

val VOICES = listOf("verse", "nova", "alloy", "echo", "fable", "onyx", "shimmer", "ash", "coral", "sage", "ballad")
val LANGS = listOf("en", "de", "es", "lv")

fun newUser(email: String, password: String?, name: String, lang: String, verified: Boolean, b: JsonObject): Obj {
    val id = Db.next()
    val u = mobj(
        "id" to id, "email" to email, "display_name" to name.ifBlank { email.substringBefore('@') },
        "preferred_language" to lang.ifBlank { "en" }, "about" to "", "home_label" to "",
        "home_place_id" to null, "home_lat" to null, "home_lon" to null, "avatar_url" to null, "avatar_public_id" to null,
        "marketing_opt_in" to (b.b("marketing_opt_in") ?: false),
        "product_improvement_opt_in" to (b.b("product_improvement_opt_in") ?: false),
        "analytics_opt_in" to (b.b("analytics_opt_in") ?: false), "guide_may_use_name" to true,
        "plan" to "FREE", "xp_total" to 0, "tier" to "WAYFARER", "interests" to emptyList<String>(),
        "daily_budget_cents" to 0, "spent_today_cents" to 0, "is_admin" to false, "role" to "user",
        "google_linked" to false, "apple_linked" to false, "facebook_linked" to false, "microsoft_linked" to false,
        "signup_review" to "none", "paused" to false, "pause_ends_at" to null, "pause_available" to true,
        "pause_available_at" to null, "active_trip_id" to null,
        "_password" to password, "_verified" to verified, "_terms_version" to b.s("terms_version"),
        "_acquisition" to obj("source" to b.s("acquisition_source"), "medium" to b.s("acquisition_medium"), "campaign" to b.s("acquisition_campaign")),
        "_created_at" to now(),
    )
    Db.users[id] = u
    return u
}

fun voicePrefs(u: Map<String, JsonElement>): JsonObject {
    val prefs = (u["_voice"] as? JsonObject) ?: JsonObject(emptyMap())
    val eff = LANGS.associateWith { prefs.s(it) ?: "onyx" }
    return obj("default_id" to "onyx", "preferences" to prefs, "effective" to eff)
}

// ---------------------------------------------------------------- trips

fun trip(id: Long?): Obj = Db.trips[id ?: -1] ?: fail(404, "trip not found")
fun isOwner(t: Map<String, JsonElement>, u: Map<String, JsonElement>) = t.l("owner_id") == uid(u)
fun members(t: Map<String, JsonElement>): List<Long> = t["_members"].arr().mapNotNull { it.lng() }
fun canSee(t: Map<String, JsonElement>, u: Map<String, JsonElement>) = isOwner(t, u) || uid(u) in members(t)

/** The trip as [u] may see it, else 404. */
fun visibleTrip(id: Long?, u: Map<String, JsonElement>): Obj = trip(id).also { if (!canSee(it, u)) fail(404, "trip not found") }
fun ownTrip(id: Long?, u: Map<String, JsonElement>): Obj =
    visibleTrip(id, u).also { if (!isOwner(it, u)) fail(403, "only the host can do this") }

fun tripDto(t: Map<String, JsonElement>, u: Map<String, JsonElement>): JsonObject = JsonObject(
    t.pub() + mapOf("role" to j(if (isOwner(t, u)) "owner" else "collaborator"), "shared" to j(members(t).isNotEmpty() || t["_invite"] != null))
)

fun touch(t: Obj, u: Map<String, JsonElement>?, event: Boolean = true) {
    t["revision"] = j((t.l("revision") ?: 0) + 1)
    t["updated_at"] = j(now())
    if (event) Hub.push(t.l("id")!!, obj("type" to "trip_updated", "trip_id" to t.l("id"), "revision" to t.l("revision"), "user_id" to u?.let { uid(it) }))
}

val TRIP_FIELDS = listOf(
    "title", "short_description", "rolling_summary", "interests", "pace", "start_date", "end_date", "transport_notes",
    "transport_plan_kind", "transport_mode", "max_hours_on_road", "pace_note", "start_time", "end_time", "dates_notes",
    "notes", "tour_scope", "payload", "itinerary_schedule_text",
)

/** Gives server ids to list rows without one and drops rows marked remove. */
fun withIds(tripId: Long, rows: JsonElement?): JsonArray = JsonArray(rows.objs().filter { it.b("remove") != true }.map {
    if (it.l("id") == null) it["id"] = j(Db.next())
    it["trip_id"] = j(tripId)
    JsonObject(it)
})

fun places(t: Map<String, JsonElement>) = t["places"].objs().sortedBy { it.l("sort_order") ?: 0 }

/** As the app reads it: CURRENT/ACTIVE/VISITING, or a blank status on the first stop. */
fun isCurrent(p: Map<String, JsonElement>, i: Int) = p.s("status")?.trim()?.uppercase().let { it in listOf("CURRENT", "ACTIVE", "VISITING") || (it.isNullOrEmpty() && i == 0) }
fun setPlaces(t: Obj, ps: List<Obj>) { t["places"] = JsonArray(ps.map { JsonObject(it) }) }

// ---------------------------------------------------------------- messages and media

fun message(t: Map<String, JsonElement>, role: String, text: String, u: Map<String, JsonElement>?, channel: String, vararg extra: Pair<String, Any?>): Obj {
    val id = Db.next()
    val m = mobj(
        "id" to id, "trip_id" to t.l("id"), "role" to role, "channel" to channel, "text" to text,
        "user_id" to u?.let { uid(it) }, "display_name" to u?.s("display_name"), "audio_complete" to true,
        "is_abbreviated" to false, "created_at" to now(), *extra,
    )
    Db.messages[id] = m
    return m
}

fun tripMessages(tripId: Long) = Db.messages.values.filter { it.l("trip_id") == tripId }.sortedBy { it.l("id") }
fun msgEvent(type: String, m: Map<String, JsonElement>) = obj("type" to type, "trip_id" to m.l("trip_id"), "message_id" to m.l("id"), "message_data" to m.pub())

fun storeMedia(userId: Long, data: ByteArray, contentType: String, filename: String, kind: String = "file", tripId: Long? = null): Obj {
    val id = Db.next()
    val m = mobj(
        "id" to id, "content_type" to contentType, "filename" to filename, "size_bytes" to data.size,
        "public_id" to "p${id}${token(10)}", "_user_id" to userId, "_kind" to kind, "_trip_id" to tripId,
    )
    Db.media[id] = m
    Db.bytes[id] = data
    return m
}

fun mediaByPublic(pid: String) = Db.media.values.firstOrNull { it.s("public_id") == pid } ?: fail(404, "media not found")
fun mediaBytes(m: Map<String, JsonElement>) = Bytes(m.s("content_type") ?: "application/octet-stream", Db.bytes[m.l("id")] ?: ByteArray(0))

/** A short WAV tone, 16 kHz mono; its length follows the text (0.6 s to 6 s). */
fun wav(text: String, hz: Double = 440.0): Pair<ByteArray, Long> {
    val ms = (600 + text.length * 12).coerceAtMost(6000)
    val rate = 16000
    val n = rate * ms / 1000
    val buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(n * 2)
    for (i in 0 until n) {
        val env = min(1.0, min(i, n - i) / 800.0)
        buf.putShort((sin(2 * PI * hz * i / rate) * 5000 * env).toInt().toShort())
    }
    return buf.array() to ms.toLong()
}

/** A generated picture: a gradient whose colours come from [seed]. */
fun png(seed: String, w: Int = 640, h: Int = 360): Bytes {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    val c = abs(seed.hashCode())
    g.paint = GradientPaint(0f, 0f, Color.getHSBColor((c % 360) / 360f, 0.5f, 0.85f), w.toFloat(), h.toFloat(), Color.getHSBColor(((c / 7) % 360) / 360f, 0.6f, 0.45f))
    g.fillRect(0, 0, w, h)
    runCatching { g.color = Color.WHITE; g.font = g.font.deriveFont(28f); g.drawString(seed.take(40), 24, h - 32) }
    g.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "png", out)
    return Bytes("image/png", out.toByteArray())
}

/** Audio clips for a message's chapters: stored as media, announced over v1/ws after the reply. */
fun chapterAudio(t: Map<String, JsonElement>, m: Obj, u: Map<String, JsonElement>) {
    val chapters = m["audio_chapters"].objs().ifEmpty { listOf(mobj("title" to "", "text" to m.s("text"))) }
    val clips = chapters.mapIndexed { i, ch ->
        val (data, ms) = wav(ch.s("text").orEmpty(), 392.0 + 49 * i)
        val md = storeMedia(uid(u), data, "audio/wav", "chapter_${m.l("id")}_$i.wav", "audio", t.l("id"))
        obj("index" to i, "public_id" to md.s("public_id"), "media_id" to md.l("id"), "duration_ms" to ms, "title" to ch.s("title"))
    }
    m["audio_clips"] = JsonArray(clips)
    m["audio_complete"] = j(true)
    m["duration_ms"] = j(clips.sumOf { it.l("duration_ms") ?: 0 })
    val tripId = t.l("id")!!
    val events = clips.map {
        obj("type" to "chapter_audio_ready", "trip_id" to tripId, "message_id" to m.l("id"), "index" to it.l("index"),
            "public_id" to it.s("public_id"), "url" to "/v1/media/by-public/${it.s("public_id")}", "duration_ms" to it.l("duration_ms"))
    } + obj("type" to "chapter_audio_done", "trip_id" to tripId, "message_id" to m.l("id"), "ok" to true,
        "succeeded" to clips.size, "failed" to 0, "failed_indexes" to emptyList<Int>(), "message" to "") +
        msgEvent("message_updated", m)
    Hub.later(events.map { tripId to it })
}

// ---------------------------------------------------------------- realtime hub

class Conn(val user: Obj, val ws: DefaultWebSocketServerSession) {
    val out = Channel<String>(Channel.UNLIMITED)
    val trips: MutableSet<Long> = ConcurrentHashMap.newKeySet()
}

object Hub {
    val conns: MutableSet<Conn> = ConcurrentHashMap.newKeySet()
    /** verify-wait ticket -> its sockets' queues. */
    val waits = ConcurrentHashMap<String, MutableSet<Channel<String>>>()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun push(tripId: Long, ev: JsonObject, except: Conn? = null) {
        val text = ev.toString()
        conns.filter { it !== except && tripId in it.trips }.forEach { it.out.trySend(text) }
    }

    fun toUser(userId: Long, ev: JsonObject) = conns.filter { uid(it.user) == userId }.forEach { it.out.trySend(ev.toString()) }

    /** Sends after a short delay, so the HTTP reply that caused the events arrives first. */
    fun later(events: List<Pair<Long, JsonObject>>) = scope.launch { delay(300); events.forEach { (t, e) -> push(t, e) } }

    fun verified(ticket: String) { waits[ticket]?.forEach { it.trySend(obj("type" to "email_verified").toString()) } }

    fun presence(c: Conn, tripId: Long, event: String) = push(tripId, obj(
        "type" to "presence", "trip_id" to tripId, "event" to event, "user_id" to uid(c.user),
        "email" to c.user.s("email"), "display_name" to c.user.s("display_name"),
    ), c)

    fun inbound(c: Conn, f: JsonObject) {
        val tripId = f.l("trip_id") ?: return
        val t = tx { Db.trips[tripId]?.takeIf { canSee(it, c.user) } }
        val me = uid(c.user)
        when (f.s("type")) {
            "subscribe" -> {
                if (t == null) return
                if (c.trips.add(tripId)) presence(c, tripId, "join")
                conns.filter { it !== c && tripId in it.trips }.map { it.user }.distinctBy { uid(it) }.forEach {
                    c.out.trySend(obj("type" to "presence", "trip_id" to tripId, "event" to "join", "user_id" to uid(it),
                        "email" to it.s("email"), "display_name" to it.s("display_name")).toString())
                }
                if (tx { t.b("_broadcast") } == true) c.out.trySend(obj("type" to "broadcast_state", "trip_id" to tripId, "enabled" to true).toString())
            }
            "unsubscribe" -> if (c.trips.remove(tripId)) presence(c, tripId, "leave")
            "playback" -> if (t != null) push(tripId, JsonObject(f + obj("type" to "playback_sync", "user_id" to me, "display_name" to c.user.s("display_name"), "server_ms" to System.currentTimeMillis())), c)
            "broadcast_state" -> {
                if (t == null || !isOwner(t, c.user)) return
                val enabled = f.b("enabled") == true
                val plan = tx { Db.users[me]?.s("plan") }
                if (enabled && plan != "PREMIUM" && plan != "ELITE") {
                    c.out.trySend(obj("type" to "broadcast_denied", "trip_id" to tripId, "message" to "plan").toString()); return
                }
                tx { t["_broadcast"] = j(enabled) }
                push(tripId, obj("type" to "broadcast_state", "trip_id" to tripId, "enabled" to enabled, "user_id" to me, "display_name" to c.user.s("display_name")))
            }
            "location_share" -> if (t != null) push(tripId, obj(
                "type" to "location_share", "trip_id" to tripId, "user_id" to me, "display_name" to c.user.s("display_name"),
                "sharing" to (f.b("sharing") == true), "latitude" to f["latitude"], "longitude" to f["longitude"],
            ), c)
        }
    }
}

/** Flags set by POST stand-in/client-config, over the defaults below. */
val configFlags: MutableMap<String, JsonElement> = ConcurrentHashMap()

fun clientConfig() = JsonObject(obj(
    "natural_delays" to 0, "simulate_server_down" to false, "tour_map_google_default" to true,
    "routes_pro_enabled" to false, "places_multi_bias_search" to false, "voice_clip_retain" to false,
) + configFlags)

/** The realtime event that carries the client config. */
fun configEvent() = clientConfig().let { cfg ->
    obj("type" to "client_config", "natural_delays" to cfg["natural_delays"], "simulate_server_down" to cfg["simulate_server_down"],
        "places_multi_bias_search" to cfg["places_multi_bias_search"], "voice_clip_retain" to cfg["voice_clip_retain"]).toString()
}

// ---------------------------------------------------------------- request context

class Ctx(val call: ApplicationCall) {
    private var json: JsonObject? = null
    var parts: Map<String, Part>? = null

    class Part(val data: ByteArray, val contentType: String?, val filename: String?) { val text get() = String(data) }

    fun p(name: String): String? = call.parameters[name]
    fun pl(name: String): Long = p(name)?.toLongOrNull() ?: fail(404, "not found")
    fun bearer(): String? = call.request.headers["Authorization"]?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

    /** The signed-in user (Bearer access token), else 401 so the app refreshes. */
    val me: Obj by lazy { tx { tokenUser(bearer(), "access") } ?: fail(401, "unauthorized") }

    suspend fun body(): JsonObject = json ?: run {
        val text = call.receiveText()
        (if (text.isBlank()) JsonObject(emptyMap()) else runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrElse { fail(400, "invalid JSON") })
            .also { json = it }
    }

    suspend fun multipart(): Map<String, Part> = parts ?: run {
        val m = LinkedHashMap<String, Part>()
        call.receiveMultipart(formFieldLimit = 64L * 1024 * 1024).forEachPart { part ->
            when (part) {
                is PartData.FormItem -> m[part.name.orEmpty()] = Part(part.value.toByteArray(), part.contentType?.toString(), null)
                is PartData.FileItem -> m[part.name.orEmpty()] = Part(part.provider().toByteArray(), part.contentType?.toString(), part.originalFileName)
                else -> {}
            }
            part.dispose()
        }
        m.also { parts = it }
    }

    fun isMultipart() = call.request.contentType().match(ContentType.MultiPart.Any)

    /** Checks a reauth token from the body against the signed-in user. */
    suspend fun reauth() {
        val t = body().s("reauth_token")
        if (tx { tokenRec(t, "reauth") }?.l("user_id") != uid(me)) fail(403, "reauth required", "code" to "reauth_required")
    }
}

fun Route.api(method: String, path: String, h: suspend Ctx.() -> Any?) = route(path, HttpMethod.parse(method)) {
    handle {
        val ctx = Ctx(call)
        val (status, out) = try {
            when (val r = ctx.h()) {
                is Bytes -> { call.respondBytes(r.data, ContentType.parse(r.contentType), HttpStatusCode.fromValue(r.status)); null }
                is Reply -> r.status to r.body
                is JsonElement -> 200 to r
                else -> 200 to obj("ok" to true)
            } ?: return@handle
        } catch (e: Http) {
            e.status to e.body
        } catch (e: Exception) {
            e.printStackTrace()
            500 to obj("error" to "stand-in error: ${e.message}")
        }
        if (call.request.httpMethod != HttpMethod.Get) tx { runCatching { Db.save() } }
        call.respondText(out.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
    }
}

// ---------------------------------------------------------------- AI stand-ins

fun turnText(b: Map<String, JsonElement>): String =
    (b.s("text") ?: b.s("user_message") ?: (b["context_packet"] as? JsonObject)?.s("user_message")).orEmpty().trim()

/** Stop names from an answer such as "Colosseum, Forum and Pantheon". */
fun stopNames(text: String): List<String> = text
    .split(Regex(",|;|\\n| and | then | und | y | un ", RegexOption.IGNORE_CASE))
    .map { it.trim().trim('.', '!', '?').replace(Regex("^((i want to|i'd like to|visit|see|to|the)\\s+)+", RegexOption.IGNORE_CASE), "").trim() }
    .filter { it.length in 2..80 }.distinct().take(12)

fun interviewTurn(b: JsonObject, t: Obj, u: Obj): JsonObject {
    val text = turnText(b)
    val channel = b.s("channel") ?: "guide"
    val userMsg = text.takeIf { it.isNotBlank() && b.b("is_opening") != true }?.let { message(t, "user", it, u, channel) }
    val names = if (userMsg == null) emptyList() else stopNames(text)
    val reply: JsonObject = if (names.isEmpty()) {
        val spoken = if (userMsg == null) "Hello, I'm the stand-in guide. Where would you like to go? Name the places for the tour, separated by commas."
        else "I heard \"$text\". Which places should the tour include? Name them separated by commas."
        obj("spoken_text" to spoken, "interview_complete" to false, "invalid_answer" to (userMsg != null))
    } else {
        val title = t.s("title")?.takeIf { it.isNotBlank() } ?: "Tour of ${names.first()}"
        val summary = "A stand-in tour with ${names.size} stops: ${names.joinToString(", ")}."
        val ps = names.mapIndexed { i, n ->
            obj("type" to "STOP", "sort_order" to i, "name" to n, "maps_place_search_term" to n, "day_number" to 1,
                "priority" to 50, "status" to if (i == 0) "CURRENT" else "PLANNED", "dwell_minutes" to 45)
        }
        val legs = names.zipWithNext().map { (a, c) -> obj("mode" to "WALKING", "from_stop_name" to a, "to_stop_name" to c) }
        obj(
            "spoken_text" to "Here is your plan: $title. $summary", "interview_complete" to true, "title" to title,
            "interests" to "sights", "pace" to "STEADY", "tour_scope" to (t.s("tour_scope") ?: "TRIP"),
            "stop_names" to names, "places" to ps, "transport_legs" to legs, "transport_mode" to "WALKING",
            "rolling_summary" to summary, "short_description" to summary,
            "itinerary_schedule" to names.mapIndexed { i, n -> "${i + 1}. $n" }.joinToString("\n"),
        )
    }
    val asst = message(t, "assistant", reply.s("spoken_text")!!, null, channel)
    if (b.b("synthesize_audio") == true) chapterAudio(t, asst, u)
    listOfNotNull(userMsg, asst).forEach { Hub.push(t.l("id")!!, msgEvent("message_created", it)) }
    return JsonObject(reply + obj("user_message" to userMsg?.pub(), "assistant_message" to asst.pub()))
}

fun guideTurn(b: JsonObject, t: Obj, u: Obj, mediaId: Long?): JsonObject {
    b.s("client_turn_id")?.let { id -> tripMessages(t.l("id")!!).firstOrNull { it.s("_client_turn_id") == id }?.get("_reply")?.let { return it.jsonObject } }
    val text = turnText(b)
    val channel = b.s("channel") ?: "guide"
    val stop = places(t).filterIndexed { i, p -> isCurrent(p, i) }.firstOrNull() ?: places(t).firstOrNull()
    val where = stop?.s("name") ?: t.s("title")?.takeIf { it.isNotBlank() } ?: "this place"
    val opening = b.b("is_opening") == true || text.isBlank()
    val answer = if (opening) "Welcome to $where. I'm the stand-in guide of this test server; ask me anything about it."
    else "You asked: \"$text\". This is the stand-in guide speaking about $where" +
        (if (mediaId != null) ", with the photo you sent" else "") + ". A real guide would answer here; this reply is built from your question."
    val chapters = listOf(obj("title" to where, "text" to answer))
    val userMsg = if (opening) null else message(t, "user", text, u, channel, "media_id" to mediaId, "_client_turn_id" to b.s("client_turn_id"))
    val asst = message(t, "assistant", answer, null, channel, "request_summary" to text.take(120), "guide_type" to "ANSWER",
        "audio_chapters" to chapters, "follow_up_prompts" to listOf("Tell me more about $where", "What is next?"))
    if (b.b("synthesize_audio") == true || b.b("generate_tts") == true) chapterAudio(t, asst, u)
    listOfNotNull(userMsg, asst).forEach { Hub.push(t.l("id")!!, msgEvent("message_created", it)) }
    val reply = obj(
        "request_summary" to text.take(120), "updated_trip_summary" to (t.s("rolling_summary") ?: ""), "guide_type" to "ANSWER",
        "response_text" to answer, "audio_chapters" to chapters, "follow_up_prompts" to asst["follow_up_prompts"],
        "client_actions" to emptyList<String>(), "invalid_request" to false, "request_graphic_review" to false,
        "plan_update" to obj("action" to "none"), "user_message" to userMsg?.pub(), "assistant_message" to asst.pub(),
        "graphic_id" to t["graphic_id"], "graphic_url" to t["graphic_url"], "graphic_name" to t["graphic_name"],
        "graphic_description" to t["graphic_description"],
    )
    userMsg?.set("_reply", reply)
    return reply
}

// ---------------------------------------------------------------- places (fixed list for suggestions and browse)

val CITIES = listOf(
    Triple("Rome, Italy", 41.9028, 12.4964), Triple("Paris, France", 48.8566, 2.3522), Triple("London, United Kingdom", 51.5074, -0.1278),
    Triple("Berlin, Germany", 52.52, 13.405), Triple("Madrid, Spain", 40.4168, -3.7038), Triple("Barcelona, Spain", 41.3874, 2.1686),
    Triple("Riga, Latvia", 56.9496, 24.1052), Triple("Vienna, Austria", 48.2082, 16.3738), Triple("Prague, Czechia", 50.0755, 14.4378),
    Triple("Amsterdam, Netherlands", 52.3676, 4.9041), Triple("Munich, Germany", 48.1351, 11.582), Triple("Florence, Italy", 43.7696, 11.2558),
    Triple("New York, USA", 40.7128, -74.006), Triple("Lisbon, Portugal", 38.7223, -9.1393), Triple("Athens, Greece", 37.9838, 23.7275),
)
val INTERESTS = listOf("architecture", "art", "castles", "churches", "food", "gardens", "history", "museums", "music", "nature", "photography", "wine")

fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dx = (lon2 - lon1) * 111.32 * cos(Math.toRadians((lat1 + lat2) / 2)); val dy = (lat2 - lat1) * 110.57
    return sqrt(dx * dx + dy * dy)
}

// ---------------------------------------------------------------- routes

fun Route.routes() {
    // --- stand-in only
    api("GET", "stand-in/mail") {
        val to = p("email")
        obj("mails" to Db.mails.filter { to == null || it.s("to").equals(to, true) }.reversed())
    }
    // Makes an account staff (role "tester"), as the real backend's admins do; the debug tools need it.
    api("POST", "stand-in/role") { val b = body(); tx { (userByEmail(b.s("email")) ?: fail(404, "no such user"))["role"] = j(b.s("role") ?: "tester") }; obj("ok" to true) }
    // Changes client-config flags, as the real backend's admins do, and pushes them to the connected apps.
    api("POST", "stand-in/client-config") { configFlags += body(); Hub.conns.forEach { it.out.trySend(configEvent()) }; clientConfig() }
    api("GET", "health") { obj("ok" to true) }

    // --- the site's self-update (the app's SiteUrls.siteOrigin(), AA_SITE_ORIGIN): the manifest of a build newer than the
    // app's 3.0.2820 and its APK, a zip made here; POST stand-in/update {"sha256_mismatch":true} makes the manifest's SHA-256 wrong.
    val apk = ByteArrayOutputStream().also { out ->
        java.util.zip.ZipOutputStream(out).use { zip ->
            zip.putNextEntry(java.util.zip.ZipEntry("stand-in.txt")); zip.write("Stand-in update 3.0.2821, made by the stand-in server.".toByteArray())
            zip.putNextEntry(java.util.zip.ZipEntry("assets/filler.bin")); zip.write(ByteArray(1 shl 20).also { java.util.Random(2821).nextBytes(it) })
        }
    }.toByteArray()
    val apkSha = java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    var shaMismatch = false
    api("POST", "stand-in/update") { shaMismatch = body().b("sha256_mismatch") == true; obj("sha256_mismatch" to shaMismatch) }
    api("GET", "download/TourHelper-latest.json") {
        obj("major" to 3, "minor" to 0, "patch" to 2821, "version_code" to 2821, "version_name" to "3.0.2821",
            "apk_url" to "http://${call.request.headers["Host"]}/download/TourHelper-3.0.2821.apk",
            "sha256" to if (shaMismatch) apkSha.reversed() else apkSha, "size_bytes" to apk.size)
    }
    api("GET", "download/TourHelper-3.0.2821.apk") { Bytes("application/vnd.android.package-archive", apk) }

    // --- auth
    api("POST", "v1/auth/login") {
        val b = body()
        val u = tx { userByEmail(b.s("email")) }
        if (u == null || u.s("_password") == null || u.s("_password") != b.s("password")) fail(401, "Invalid credentials")
        tx {
            if (u.b("_verified") != true) {
                val ticket = issue("ticket", uid(u), 24L * 3600)
                throw Http(403, obj("error" to "email not verified", "needs_verification" to true, "email" to u.s("email"), "verify_wait_ticket" to ticket, "signup_review" to "none"))
            }
            val restored = u.b("paused") == true
            u["paused"] = j(false); u["pause_ends_at"] = JsonNull
            session(u, "account_restored" to restored)
        }
    }
    api("POST", "v1/auth/register") {
        val b = body()
        val email = b.s("email")?.trim().orEmpty()
        val pw = b.s("password").orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "Please enter a valid email address")
        checkPassword(pw)
        if (b.b("terms_accepted") == false) fail(400, "Please accept the terms", "code" to "terms_required")
        tx {
            if (userByEmail(email) != null) fail(409, "An account with this email already exists")
            val u = newUser(email, pw, b.s("display_name").orEmpty(), b.s("language").orEmpty(), false, b)
            mail(email, "verify", uid(u), "verify")
            val ticket = issue("ticket", uid(u), 24L * 3600)
            obj("needs_verification" to true, "email" to email, "verify_wait_ticket" to ticket, "verify_email_sent" to true, "signup_review" to "none")
        }
    }
    api("POST", "v1/auth/refresh") {
        val t = body().s("refresh_token")
        tx {
            val r = tokenRec(t, "refresh") ?: fail(401, "invalid refresh token")
            Db.tokens.remove(t)
            val u = Db.users[r.l("user_id")] ?: fail(401, "account not found")
            val s = session(u)
            obj("access_token" to s["access_token"], "refresh_token" to s["refresh_token"])
        }
    }
    api("POST", "v1/auth/logout") { val t = body().s("refresh_token"); tx { Db.tokens.remove(t) }; obj("ok" to true) }
    api("GET", "v1/legal") {
        obj("terms_url" to "https://tourhelper.example/terms", "privacy_url" to "https://tourhelper.example/privacy", "terms_version" to "2025-01")
    }
    api("POST", "v1/auth/verify-email") {
        val t = body().s("token")?.trim()
        tx {
            val rec = Db.tokens[t]
            if (rec == null || rec.s("kind") != "verify") fail(400, "invalid_token")
            if (tokenRec(t, "verify") == null) fail(400, "token_expired")
            Db.tokens.remove(t)
            val u = Db.users[rec.l("user_id")] ?: fail(400, "invalid_token")
            u["_verified"] = j(true)
            Db.tokens.filter { it.value.s("kind") == "ticket" && it.value.l("user_id") == uid(u) }.keys.forEach { Hub.verified(it) }
            val sess = session(u)
            obj("status" to "verified", "user" to sess["user"], "access_token" to sess["access_token"], "refresh_token" to sess["refresh_token"])
        }
    }
    api("POST", "v1/auth/resend-verify") {
        val email = body().s("email")
        tx {
            val u = userByEmail(email)?.takeIf { it.b("_verified") != true } ?: return@tx obj("ok" to true, "verify_email_sent" to false)
            mail(u.s("email")!!, "verify", uid(u), "verify")
            obj("ok" to true, "verify_wait_ticket" to issue("ticket", uid(u), 24L * 3600), "verify_email_sent" to true, "mail_hint" to "Mail sent to ${u.s("email")}")
        }
    }
    api("GET", "v1/auth/verify-status") {
        tx {
            val u = tokenUser(p("ticket"), "ticket") ?: fail(404, "unknown ticket")
            obj("verified" to (u.b("_verified") == true), "mail_status" to "sent", "mail_hint" to "Mail sent to ${u.s("email")}", "signup_review" to "none")
        }
    }
    api("POST", "v1/auth/forgot-password") {
        val email = body().s("email")
        tx { userByEmail(email)?.let { mail(it.s("email")!!, "reset", uid(it), "reset") } }
        obj("ok" to true)
    }
    api("POST", "v1/auth/reset-password") {
        val b = body()
        checkPassword(b.s("new_password"))
        tx {
            val rec = tokenRec(b.s("token")?.trim(), "reset") ?: fail(400, "invalid_token")
            Db.tokens.remove(b.s("token")?.trim())
            val u = Db.users[rec.l("user_id")] ?: fail(400, "invalid_token")
            u["_password"] = j(b.s("new_password")); u["_verified"] = j(true)
            revokeAll(uid(u), "access", "refresh", "reset")
            obj("ok" to true)
        }
    }
    api("POST", "v1/auth/reauth") {
        val pw = body().s("password")
        tx {
            if (me.s("_password") == null || me.s("_password") != pw) fail(403, "Incorrect password")
            obj("reauth_token" to issue("reauth", uid(me), 300), "expires_at" to later(300), "expires_in" to 300)
        }
    }
    // Social sign-in: the stand-in can't check provider tokens; it reads email and name from a JWT id_token's payload.
    api("POST", "v1/auth/{provider}") {
        val provider = p("provider")!!
        if (provider !in listOf("google", "apple", "facebook", "microsoft")) fail(404, "not found")
        val b = body()
        val claims = jwtClaims(b.s("id_token")) ?: fail(401, "$provider sign-in is not available on the stand-in server (no readable id_token)")
        val email = claims.s("email") ?: fail(401, "the id_token carries no email")
        tx {
            val u = userByEmail(email) ?: run {
                if (b.b("terms_accepted") != true) fail(403, "Please accept the terms", "code" to "terms_required", "email" to email, "display_name" to claims.s("name").orEmpty())
                newUser(email, b.s("password"), b.s("display_name") ?: claims.s("name").orEmpty(), b.s("language").orEmpty(), true, b)
            }
            u["${provider}_linked"] = j(true); u["_verified"] = j(true)
            session(u)
        }
    }
    api("POST", "v1/auth/{provider}/reauth") {
        val email = jwtClaims(body().s("id_token"))?.s("email")
        tx {
            if (email == null || !email.equals(me.s("email"), true)) fail(403, "This account doesn't match")
            obj("reauth_token" to issue("reauth", uid(me), 300), "expires_at" to later(300), "expires_in" to 300)
        }
    }
    api("GET", "v1/auth/webauthn/credentials") {
        tx { obj("credentials" to me["_passkeys"].arr(), "enabled" to me["_passkeys"].arr().isNotEmpty()) }
    }
    api("DELETE", "v1/auth/webauthn/credentials") { reauth(); tx { me.remove("_passkeys") }; obj("ok" to true) }
    api("POST", "v1/auth/webauthn/register/options") {
        tx {
            val ch = token(43).also { me["_challenge"] = j(it) }
            obj("publicKey" to obj(
                "challenge" to ch, "rp" to obj("id" to "tourlinks.example", "name" to "Tour Helper"),
                "user" to obj("id" to Base64.getUrlEncoder().withoutPadding().encodeToString(uid(me).toString().toByteArray()), "name" to me.s("email"), "displayName" to me.s("display_name")),
                "pubKeyCredParams" to listOf(obj("type" to "public-key", "alg" to -7), obj("type" to "public-key", "alg" to -257)),
                "timeout" to 60000, "attestation" to "none",
                "excludeCredentials" to me["_passkeys"].objs().map { obj("type" to "public-key", "id" to it.s("id")) },
                "authenticatorSelection" to obj("residentKey" to "preferred", "userVerification" to "preferred"),
            ))
        }
    }
    api("POST", "v1/auth/webauthn/register") {
        reauth()
        val b = body()
        val credId = (b["credential"] as? JsonObject)?.s("id") ?: fail(400, "credential missing")
        tx {
            me["_passkeys"] = JsonArray(me["_passkeys"].arr() + obj("id" to credId, "name" to (b.s("name") ?: "Passkey"), "created_at" to now(), "last_used_at" to null))
            obj("ok" to true)
        }
    }
    api("POST", "v1/auth/webauthn/reauth/options") {
        tx {
            obj("challenge" to token(43).also { me["_challenge"] = j(it) }, "rpId" to "tourlinks.example", "timeout" to 60000,
                "userVerification" to "preferred", "allowCredentials" to me["_passkeys"].objs().map { obj("type" to "public-key", "id" to it.s("id")) })
        }
    }
    api("POST", "v1/auth/webauthn/reauth") {
        val id = body().s("id")
        tx {
            val keys = me["_passkeys"].objs()
            val k = keys.firstOrNull { it.s("id") == id } ?: fail(403, "Unknown passkey")
            k["last_used_at"] = j(now())
            me["_passkeys"] = JsonArray(keys.map { JsonObject(it) })
            obj("reauth_token" to issue("reauth", uid(me), 300), "expires_at" to later(300), "expires_in" to 300)
        }
    }

    // --- account
    api("POST", "v1/me/password") {
        reauth()
        val pw = body().s("new_password").orEmpty()
        checkPassword(pw)
        tx {
            me["_password"] = j(pw)
            revokeAll(uid(me), "access", "refresh", "reauth")
            val s = session(me)
            obj("ok" to true, "access_token" to s["access_token"], "refresh_token" to s["refresh_token"])
        }
    }
    api("POST", "v1/me/email") {
        reauth()
        val email = body().s("new_email")?.trim().orEmpty()
        if (!email.contains('@')) fail(400, "Please enter a valid email address")
        tx {
            if (userByEmail(email) != null) fail(409, "This email is already in use")
            me["_pending_email"] = j(email)
            mail(email, "confirm-email", uid(me), "confirm-email", "new_email" to email)
            obj("pending_email" to email, "resend_after" to 60)
        }
    }
    api("POST", "v1/me/email/confirm") {
        val t = body().s("token")?.trim()
        tx {
            val rec = tokenRec(t, "confirm-email") ?: fail(400, "invalid_token")
            val u = Db.users[rec.l("user_id")] ?: fail(400, "invalid_token")
            if (userByEmail(rec.s("new_email")) != null) fail(409, "This email is already in use")
            Db.tokens.remove(t)
            u["email"] = j(rec.s("new_email")); u.remove("_pending_email")
            val sess = session(u)
            obj("ok" to true, "access_token" to sess["access_token"], "refresh_token" to sess["refresh_token"],
                "user" to obj("id" to uid(u), "email" to u.s("email"), "display_name" to u.s("display_name")))
        }
    }
    api("POST", "v1/me/pause") {
        reauth()
        tx { me["paused"] = j(true); me["pause_ends_at"] = j(later(30L * 24 * 3600)); me["pause_available"] = j(false) }
        obj("ok" to true)
    }
    api("POST", "v1/me/resume") {
        reauth()
        tx { me["paused"] = j(false); me["pause_ends_at"] = JsonNull; me["pause_available"] = j(true) }
        obj("ok" to true)
    }
    api("POST", "v1/me/delete") {
        reauth()
        if (body().s("confirmation") != "DELETE") fail(400, "Type DELETE to confirm")
        tx {
            val id = uid(me)
            Db.trips.values.filter { it.l("owner_id") == id }.map { it.l("id")!! }.forEach { deleteTrip(it) }
            Db.trips.values.forEach { t -> t["_members"] = JsonArray(t["_members"].arr().filter { it.lng() != id }) }
            revokeAll(id, "access", "refresh", "reauth", "ticket", "verify", "reset", "confirm-email")
            Db.users.remove(id)
        }
        obj("ok" to true)
    }
    api("POST", "v1/support") {
        val b = body()
        println("[support] from=${me.s("email")} subject=${b.s("subject")} body=${b.s("body")}")
        tx { me["_support"] = JsonArray(me["_support"].arr() + obj("subject" to b.s("subject"), "body" to b.s("body"), "at" to now())) }
        Reply(201, obj("ok" to true))
    }

    // --- profile
    api("GET", "v1/me") {
        tx { if (p("include")?.contains("voice") == true) JsonObject(me.pub() + ("voice" to voicePrefs(me))) else me.pub() }
    }
    api("PATCH", "v1/me") {
        val b = body()
        tx {
            listOf("display_name", "preferred_language", "about", "home_label", "home_place_id", "home_lat", "home_lon", "marketing_opt_in",
                "product_improvement_opt_in", "analytics_opt_in", "guide_may_use_name", "interests").forEach { k ->
                b[k]?.takeIf { it !is JsonNull }?.let { me[k] = it }
            }
            if (b.b("clear_home") == true) { me["home_label"] = j(""); listOf("home_place_id", "home_lat", "home_lon").forEach { me[it] = JsonNull } }
            me.pub()
        }
    }
    api("POST", "v1/me/avatar") {
        val f = multipart()["file"] ?: fail(400, "file missing")
        tx {
            val m = storeMedia(uid(me), f.data, f.contentType ?: "image/jpeg", f.filename ?: "avatar.jpg", "avatar")
            me["avatar_public_id"] = m["public_id"]!!; me["avatar_url"] = j("/v1/media/by-public/${m.s("public_id")}")
            me.pub()
        }
    }
    api("DELETE", "v1/me/avatar") { tx { me["avatar_url"] = JsonNull; me["avatar_public_id"] = JsonNull; me.pub() } }
    api("GET", "v1/me/interests/suggest") {
        val q = p("q").orEmpty().trim().lowercase()
        obj("suggestions" to INTERESTS.filter { it.contains(q) }.take(p("limit")?.toIntOrNull() ?: 8))
    }
    api("GET", "v1/me/cities/suggest") {
        val q = p("q").orEmpty().trim().lowercase()
        obj("results" to CITIES.filter { it.first.lowercase().contains(q) }.take(p("limit")?.toIntOrNull() ?: 8).map { (n, lat, lon) ->
            obj("place_id" to "city:" + n.substringBefore(',').lowercase(), "label" to n.substringBefore(','), "display_name" to n, "latitude" to lat, "longitude" to lon)
        })
    }
    api("GET", "v1/me/allowance") {
        obj(
            "plan" to "FREE", "plan_label" to "Explorer Free", "aether_included" to 1, "can_upgrade" to true, "can_buy_pack" to true,
            "period_start" to Instant.now().truncatedTo(ChronoUnit.DAYS).toString(), "reset_at" to later(24 * 3600), "resets_in_days" to 1,
            "alert_gates" to emptyList<String>(), "locked" to false, "pack_skus" to emptyList<String>(), "dev_accept" to false,
            "regular" to obj("used_percent" to 0, "used_cents" to 0, "cap_cents" to 100, "resets_in_days" to 1),
            "purchased" to obj("show" to false, "used_percent" to 0, "used_cents" to 0, "remaining_cents" to 0, "rolls_over" to true),
            "visible_used_percent" to 0,
        )
    }
    api("GET", "v1/me/blocks") {
        tx {
            val rows = me["_blocks"].objs()
            obj("blocked_user_ids" to rows.map { it.l("user_id") }, "blocked_users" to rows, "no_comms_user_ids" to rows.map { it.l("user_id") })
        }
    }
    api("POST", "v1/me/blocks") {
        val other = body().l("user_id") ?: fail(400, "user_id missing")
        tx {
            val o = Db.users[other] ?: fail(404, "user not found")
            if (other == uid(me)) fail(400, "you can't block yourself")
            if (me["_blocks"].objs().none { it.l("user_id") == other })
                me["_blocks"] = JsonArray(me["_blocks"].arr() + obj("user_id" to other, "display_name" to o.s("display_name"), "created_at" to now()))
        }
        obj("ok" to true)
    }
    api("DELETE", "v1/me/blocks/{userId}") {
        val other = pl("userId")
        tx { me["_blocks"] = JsonArray(me["_blocks"].objs().filter { it.l("user_id") != other }.map { JsonObject(it) }) }
        obj("ok" to true)
    }
    api("GET", "v1/me/trip-bans") {
        tx {
            obj("bans" to Db.trips.values.filter { isOwner(it, me) }.flatMap { t ->
                t["_bans"].objs().map { JsonObject(it + obj("trip_id" to t.l("id"), "trip_title" to t.s("title"))) }
            })
        }
    }
    api("PUT", "v1/me/active-trip") {
        val id = body().l("trip_id")
        tx { if (id != null) visibleTrip(id, me); me["active_trip_id"] = j(id) }
        obj("ok" to true, "active_trip_id" to id)
    }
    api("GET", "v1/me/voice") { tx { voicePrefs(me) } }
    api("PUT", "v1/me/voice") {
        val b = body()
        val lang = b.s("language")?.lowercase() ?: fail(400, "language missing")
        val v = b.s("voice_id")?.lowercase()?.takeIf { it in VOICES } ?: fail(400, "invalid voice")
        tx { me["_voice"] = JsonObject(((me["_voice"] as? JsonObject) ?: emptyMap()) + (lang to j(v))) }
        obj("language" to lang, "voice_id" to v, "stored" to true, "canned_pack_generating" to false)
    }
    api("GET", "v1/voices") {
        obj("default_id" to "onyx", "voices" to VOICES.map { v ->
            obj("id" to v, "label" to v.replaceFirstChar { it.uppercase() }, "blurb" to "Stand-in voice $v (a tone)", "provider" to "stand-in",
                "model" to "tone", "languages" to LANGS, "preview_only" to false, "recommended" to (v == "onyx"))
        })
    }
    // The pre-recorded clips: the stand-in holds none of the app's scripts, so its manifest lists no clips and the
    // app asks for each clip at its own path ([lang/]voice/kind_index.mp3); each is rendered as a tone on request.
    api("GET", "v1/canned-intros/manifest.json") {
        val voice = p("voice")?.lowercase()?.takeIf { it in VOICES } ?: fail(404, "no pack for this voice")
        val lang = p("lang")?.lowercase()?.takeIf { it in LANGS } ?: fail(404, "no pack for this language")
        obj("model" to "tone", "voice" to voice, "lang" to lang, "version" to 1, "complete" to true, "generating" to false,
            "clips" to emptyList<String>())
    }
    api("GET", "v1/canned-intros/{path...}") {
        val path = call.parameters.getAll("path").orEmpty().joinToString("/")
        val m = Regex("""(?:([a-z]{2})/)?([a-z]+)/([a-z]+)_(\d+)\.mp3""").matchEntire(path) ?: fail(404, "no such clip")
        val (lang, voice, kind, index) = m.destructured
        if (voice !in VOICES || (lang.isNotEmpty() && lang !in LANGS)) fail(404, "no such clip")
        Bytes("audio/wav", wav("$kind clip $index in $voice", 330.0 + VOICES.indexOf(voice) * 20).first)
    }
    api("GET", "v1/short-stt/manifest.json") {
        obj("version" to 1, "cellular_warn_bytes" to 10L * 1024 * 1024, "packs" to emptyList<String>(), "language_to_pack" to emptyMap<String, String>())
    }
    api("GET", "v1/short-stt/{path...}") { fail(404, "no speech packs on the stand-in server") }

    // --- billing: nothing is ever paid here
    api("GET", "v1/billing/products") {
        obj("products" to listOf(
            obj("product_id" to "explorer_premium_monthly", "plan" to "PREMIUM", "period" to "P1M"),
            obj("product_id" to "explorer_premium_yearly", "plan" to "PREMIUM", "period" to "P1Y"),
            obj("product_id" to "explorer_elite_monthly", "plan" to "ELITE", "period" to "P1M"),
            obj("product_id" to "explorer_elite_yearly", "plan" to "ELITE", "period" to "P1Y"),
        ), "dev_accept" to false)
    }
    api("GET", "v1/billing/entitlement") { tx { obj("plan" to me.s("plan"), "product_id" to "", "status" to "none", "expires_at" to null) } }
    api("POST", "v1/billing/verify") { body(); me; fail(402, "Purchase not verified: the stand-in server has no billing (unpaid)") }
    api("POST", "v1/billing/aether-pack") { body(); me; fail(402, "Purchase not verified: the stand-in server has no billing (unpaid)") }
    api("GET", "v1/client-config") { clientConfig() }

    // --- trips
    api("GET", "v1/trips") {
        val limit = p("limit")?.toIntOrNull() ?: 100
        val offset = p("offset")?.toIntOrNull() ?: 0
        tx {
            val mine = Db.trips.values.filter { canSee(it, me) }.sortedByDescending { it.s("updated_at") }
            obj("trips" to mine.drop(offset).take(limit).map { tripDto(it, me) }, "active_trip_id" to me["active_trip_id"], "total" to mine.size)
        }
    }
    api("POST", "v1/trips") {
        val b = body()
        val uuid = b.s("client_uuid")?.takeIf { it.isNotBlank() } ?: fail(400, "client_uuid missing")
        tx {
            val existing = Db.trips.values.firstOrNull { it.s("client_uuid") == uuid && canSee(it, me) }
            val t = existing ?: mobj("id" to Db.next(), "client_uuid" to uuid, "owner_id" to uid(me), "revision" to 0, "title" to "",
                "tour_start_intro_played" to false, "show_stop_advance_bar" to true, "tour_scope" to "TRIP", "_members" to emptyList<Long>(),
                "_created_at" to now()).also { Db.trips[it.l("id")!!] = it }
            if (!isOwner(t, me)) fail(403, "only the host can edit this tour")
            val expected = b.l("expected_revision") ?: b.l("revision")
            if (existing != null && expected != null && expected != existing.l("revision")) {
                fail(409, "revision conflict", "revision" to existing.l("revision"))
            }
            TRIP_FIELDS.forEach { k -> b[k]?.let { v -> if (v !is JsonNull || k == "payload") t[k] = v } }
            val id = t.l("id")!!
            b["places"]?.let { t["places"] = withIds(id, it) }
            b["addresses"]?.let { t["addresses"] = withIds(id, it) }
            b["transport_legs"]?.let { t["transport_legs"] = withIds(id, it) }
            touch(t, me, existing != null)
            tripDto(t, me)
        }
    }
    api("GET", "v1/trips/{id}") { tx { tripDto(visibleTrip(pl("id"), me), me) } }
    api("DELETE", "v1/trips/{id}") {
        tx {
            val t = visibleTrip(pl("id"), me)
            if (isOwner(t, me)) deleteTrip(t.l("id")!!)
            else t["_members"] = JsonArray(t["_members"].arr().filter { it.lng() != uid(me) })
        }
        obj("ok" to true)
    }
    api("POST", "v1/trips/{id}/opened") { tx { visibleTrip(pl("id"), me)["last_opened_at"] = j(now()) }; obj("ok" to true) }
    api("PATCH", "v1/trips/{id}/settings") {
        val b = body()
        tx {
            val t = ownTrip(pl("id"), me)
            b.b("show_stop_advance_bar")?.let { t["show_stop_advance_bar"] = j(it) }
            touch(t, me)
            tripDto(t, me)
        }
    }
    api("POST", "v1/trips/{id}/advance-stop") {
        tx {
            val t = visibleTrip(pl("id"), me)
            val ps = places(t)
            val cur = ps.indices.firstOrNull { isCurrent(ps[it], it) } ?: -1
            val next = ((cur + 1) until ps.size).firstOrNull { ps[it].s("status")?.uppercase() !in listOf("VISITED", "SKIPPED") }
            if (cur >= 0) ps[cur]["status"] = j("VISITED")
            if (next != null) ps[next]["status"] = j("CURRENT")
            setPlaces(t, ps); touch(t, me)
            obj("places" to t["places"])
        }
    }
    api("POST", "v1/trips/{id}/set-current-stop") {
        val pid = body().l("place_id")
        tx {
            val t = visibleTrip(pl("id"), me)
            val ps = places(t)
            val at = ps.indexOfFirst { it.l("id") == pid }.takeIf { it >= 0 } ?: fail(404, "stop not found")
            ps.forEachIndexed { i, p ->
                if (p.s("status")?.uppercase() != "SKIPPED" || i == at) p["status"] = j(if (i < at) "VISITED" else if (i == at) "CURRENT" else "PLANNED")
            }
            setPlaces(t, ps); touch(t, me)
            obj("places" to t["places"])
        }
    }
    api("POST", "v1/trips/{id}/invites") {
        tx {
            val t = ownTrip(pl("id"), me)
            val code = (1..13).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")
            val exp = later(7L * 24 * 3600)
            t["_invite"] = obj("code" to code, "expires_at" to exp)
            Reply(201, obj("code" to code, "expires_at" to exp,
                "share_text" to "Join my tour \"${t.s("title")}\" with code $code: $LINKS/join/$code", "share_url" to "$LINKS/join/$code"))
        }
    }
    // Stopping sharing: the invite goes, the guests leave, and subscribers hear sharing_ended.
    api("DELETE", "v1/trips/{id}/invites") {
        tx {
            val t = ownTrip(pl("id"), me)
            t.remove("_invite"); t["_members"] = JsonArray(emptyList())
            Hub.push(t.l("id")!!, obj("type" to "sharing_ended", "trip_id" to t.l("id")))
        }
        obj("ok" to true)
    }
    api("POST", "v1/trips/join") {
        val code = body().s("code").orEmpty().uppercase().filter { it.isLetterOrDigit() }
        tx {
            val t = Db.trips.values.firstOrNull { (it["_invite"] as? JsonObject)?.s("code") == code } ?: fail(404, "invite not found")
            if (((t["_invite"] as JsonObject).s("expires_at") ?: "") < now()) fail(410, "invite expired")
            if (t["_bans"].objs().any { it.l("user_id") == uid(me) }) fail(403, "you are banned from this tour")
            if (!canSee(t, me)) {
                if (members(t).size >= 5) fail(409, "tour is full (max 5 guests)")
                t["_members"] = JsonArray(t["_members"].arr() + j(uid(me)))
                touch(t, me)
            }
            tripDto(t, me)
        }
    }
    api("DELETE", "v1/trips/{id}/members/{userId}") {
        val other = pl("userId")
        tx {
            val t = ownTrip(pl("id"), me)
            t["_members"] = JsonArray(t["_members"].arr().filter { it.lng() != other })
            if (t["_bans"].objs().none { it.l("user_id") == other })
                t["_bans"] = JsonArray(t["_bans"].arr() + obj("user_id" to other, "display_name" to Db.users[other]?.s("display_name"), "created_at" to now()))
            val ev = obj("type" to "member_removed", "trip_id" to t.l("id"), "user_id" to other)
            Hub.push(t.l("id")!!, ev); Hub.toUser(other, ev)
        }
        obj("ok" to true)
    }
    api("DELETE", "v1/trips/{id}/bans/{userId}") {
        val other = pl("userId")
        tx { val t = ownTrip(pl("id"), me); t["_bans"] = JsonArray(t["_bans"].objs().filter { it.l("user_id") != other }.map { JsonObject(it) }) }
        obj("ok" to true)
    }
    api("POST", "v1/trips/{id}/tour-start-intro") {
        val b = body()
        tx {
            val t = visibleTrip(pl("id"), me)
            val played = t.b("tour_start_intro_played") == true
            val m = if (played) null else message(t, "assistant", b.s("text").orEmpty(), null, "guide", "duration_ms" to b.l("duration_ms"), "guide_type" to "TOUR_START_INTRO")
            t["tour_start_intro_played"] = j(true)
            m?.let { Hub.push(t.l("id")!!, msgEvent("message_created", it)) }
            obj("tour_start_intro_played" to true, "created" to (m != null), "message" to m?.pub(), "free_tour_cap_warning" to false)
        }
    }
    api("POST", "v1/trips/{id}/interview-intro") {
        val b = body()
        tx {
            val t = visibleTrip(pl("id"), me)
            val m = if (tripMessages(t.l("id")!!).isNotEmpty()) null
            else message(t, "assistant", b.s("text").orEmpty(), null, "guide", "duration_ms" to b.l("duration_ms"), "guide_type" to "INTERVIEW_INTRO")
            m?.let { Hub.push(t.l("id")!!, msgEvent("message_created", it)) }
            obj("created" to (m != null), "message" to m?.pub())
        }
    }
    val graphic: suspend Ctx.(Boolean) -> Any? = { review ->
        val force = p("force") == "1"
        tx {
            val t = visibleTrip(pl("id"), me)
            val replace = t.l("graphic_id") == null || (review && force)
            if (replace) {
                val gid = Db.next()
                // The app takes a graphic's public id from its URL only in UUID form.
                t["graphic_id"] = j(gid); t["graphic_url"] = j("/v1/graphics/${java.util.UUID.randomUUID()}")
                t["graphic_name"] = j(t.s("title")?.ifBlank { null } ?: "Tour"); t["graphic_description"] = j(t.s("short_description").orEmpty())
            }
            obj("graphic_id" to t.l("graphic_id"), "public_id" to t.s("graphic_url")!!.substringAfterLast('/'), "graphic_url" to t.s("graphic_url"), "status" to "ready",
                "name" to t.s("graphic_name"), "short_description" to t.s("graphic_description"), "replaced" to (replace && review))
        }
    }
    api("POST", "v1/trips/{id}/ensure-graphic") { graphic(this, false) }
    api("POST", "v1/trips/{id}/review-graphic") { graphic(this, true) }
    api("GET", "v1/graphics/{publicId}") {
        png(tx { Db.trips.values.firstOrNull { it.s("graphic_url")?.endsWith("/" + p("publicId")) == true }?.s("graphic_name") } ?: p("publicId")!!)
    }
    api("GET", "v1/places/photo") { png(p("name") ?: p("place_id") ?: "place", (p("max_width")?.toIntOrNull() ?: 800).coerceIn(64, 1600), 450) }

    // --- messages and media
    api("GET", "v1/trips/{id}/messages") {
        val limit = p("limit")?.toIntOrNull() ?: 50
        tx {
            val all = tripMessages(visibleTrip(pl("id"), me).l("id")!!)
            val page = when {
                p("after") != null -> all.filter { it.l("id")!! > p("after")!!.toLong() }.take(limit)
                p("before") != null -> all.filter { it.l("id")!! < p("before")!!.toLong() }.takeLast(limit)
                else -> all.takeLast(limit)
            }
            val withAudio = page.filter { it["audio_clips"].arr().isNotEmpty() }
            obj("messages" to page.map { it.pub() }, "place_mentions" to page.flatMap { it["place_mentions"].arr() },
                "audio_clip_message_ids" to withAudio.map { it.l("id") },
                "audio_clip_durations" to withAudio.associate { it.l("id").toString() to (it.l("duration_ms") ?: 0) })
        }
    }
    api("POST", "v1/trips/{id}/messages") {
        val b = body()
        tx {
            val t = visibleTrip(pl("id"), me)
            val m = message(t, "user", b.s("text").orEmpty(), me, b.s("channel") ?: "guide", "media_id" to b.l("media_id"))
            Hub.push(t.l("id")!!, msgEvent("message_created", m))
            if (!isOwner(t, me)) Hub.push(t.l("id")!!, obj("type" to "guest_prompt", "trip_id" to t.l("id"), "user_id" to uid(me)))
            Reply(201, m.pub())
        }
    }
    api("GET", "v1/trips/{id}/messages/{mid}/audio") {
        tx {
            val t = visibleTrip(pl("id"), me)
            val m = Db.messages[pl("mid")]?.takeIf { it.l("trip_id") == t.l("id") } ?: fail(404, "message not found")
            val clips = m["audio_clips"].arr()
            val expected = m["audio_chapters"].arr().size
            obj("message_id" to m.l("id"), "complete" to true, "clips" to clips, "expected_clip_count" to expected,
                "missing_clip_indexes" to (clips.size until expected).toList(), "all_chapters_present" to (clips.size >= expected))
        }
    }
    api("POST", "v1/trips/{id}/messages/{mid}/regenerate-audio") {
        body()
        tx {
            val t = ownTrip(pl("id"), me)
            val m = Db.messages[pl("mid")]?.takeIf { it.l("trip_id") == t.l("id") } ?: fail(404, "message not found")
            chapterAudio(t, m, me)
            Reply(202, obj("ok" to true, "message_id" to m.l("id")))
        }
    }
    api("PATCH", "v1/trips/{id}/messages/{mid}/media") {
        val mediaId = body().l("media_id")
        tx {
            val t = visibleTrip(pl("id"), me)
            val m = Db.messages[pl("mid")]?.takeIf { it.l("trip_id") == t.l("id") } ?: fail(404, "message not found")
            m["media_id"] = j(mediaId)
            Hub.push(t.l("id")!!, msgEvent("message_updated", m))
            m.pub()
        }
    }
    api("POST", "v1/media") {
        val parts = multipart()
        val f = parts["file"] ?: fail(400, "file missing")
        tx {
            val m = storeMedia(uid(me), f.data, f.contentType ?: "application/octet-stream", f.filename ?: "upload", parts["kind"]?.text ?: "file", parts["trip_id"]?.text?.toLongOrNull())
            Reply(201, obj("id" to m.l("id"), "content_type" to m.s("content_type"), "filename" to m.s("filename"), "size_bytes" to m.l("size_bytes")))
        }
    }
    api("GET", "v1/media/by-public/{publicId}") { tx { mediaBytes(mediaByPublic(p("publicId")!!)) } }
    api("GET", "v1/media/{id}") { tx { me; mediaBytes(Db.media[pl("id")] ?: fail(404, "media not found")) } }

    // --- AI stand-ins
    api("POST", "v1/guide/transcribe") {
        val parts = multipart()
        me
        val hint = parts["sherpa_text"]?.text?.trim().orEmpty()
        val size = parts["file"]?.data?.size ?: 0
        obj("text" to hint.ifEmpty { "Stand-in transcript of ${size / 1024} KB of audio" })
    }
    api("POST", "v1/guide/turn") {
        var b: JsonObject
        var mediaId: Long? = null
        if (isMultipart()) {
            val parts = multipart()
            b = parts["request"]?.let { JSON.parseToJsonElement(it.text).jsonObject }
                ?: JsonObject(parts.filterKeys { it != "image" }.mapValues { (_, v) -> v.text.toLongOrNull()?.let { j(it) } ?: j(v.text) })
            parts["image"]?.let { img -> mediaId = tx { storeMedia(uid(me), img.data, "image/jpeg", img.filename ?: "photo.jpg", "image", b.l("trip_id")).l("id") } }
        } else b = body()
        tx {
            val t = visibleTrip(b.l("trip_id"), me)
            if (b.s("mode") == "interview") interviewTurn(b, t, me) else guideTurn(b, t, me, mediaId ?: b.l("media_id"))
        }
    }
    api("POST", "v1/guide/speech") {
        val b = body()
        me
        Bytes("audio/wav", wav(b.s("text").orEmpty()).first)
    }
    api("POST", "v1/guide/voice-clip") {
        val parts = multipart()
        val f = parts["file"] ?: fail(400, "file missing")
        tx { storeMedia(uid(me), f.data, f.contentType ?: "audio/aac", f.filename ?: "clip", "voice-clip", parts["trip_id"]?.text?.toLongOrNull()) }
        println("[voice-clip] from=${me.s("email")} bytes=${f.data.size} channel=${parts["channel"]?.text} trip=${parts["trip_id"]?.text}")
        Reply(201, obj("ok" to true))
    }
    api("POST", "v1/guide/plan-edited") { val id = body().l("trip_id"); tx { visibleTrip(id, me) }; obj("ok" to true) }

    // --- destinations
    api("GET", "v1/destinations/browse") {
        val lat = p("lat")?.toDoubleOrNull() ?: 0.0
        val lon = p("lon")?.toDoubleOrNull() ?: 0.0
        tx { me["_browsed"] = j((me.l("_browsed") ?: 0) + 1) }
        obj("destinations" to CITIES.sortedBy { km(lat, lon, it.second, it.third) }.take(6).mapIndexed { i, (n, la, lo) ->
            val id = n.substringBefore(',').lowercase().replace(' ', '-')
            obj("id" to id, "name" to n.substringBefore(','), "reason" to if (i == 0) "city" else "region", "seed_reason_label" to "",
                "graphic_id" to null, "graphic_url" to "/v1/places/photo?name=${n.substringBefore(',').replace(" ", "%20")}", "lat" to la, "lon" to lo)
        })
    }
    api("DELETE", "v1/destinations/browse") { tx { val n = me.l("_browsed") ?: 0; me["_browsed"] = j(0); obj("ok" to true, "cleared" to n) } }
    api("POST", "v1/destinations/click") { val b = body(); println("[click] ${me.s("email")} ${b.s("id")} ${b.s("reason")}"); obj("ok" to true) }

    // --- map (TourMapApi): places from the fixed list, coordinates and routes computed in a straight line
    api("POST", "v1/places/autocomplete") {
        me; val b = body(); val q = b.s("query").orEmpty().trim()
        val bias = (b["location_biases"].objs() + b["display_region_bias"].objs()).firstOrNull()
        val hits = CITIES.filter { q.isNotEmpty() && it.first.contains(q, true) }.map { hit(it.first.substringBefore(','), it.first, it.second, it.third) }
        obj("results" to hits.ifEmpty {
            if (q.isEmpty()) emptyList() else {
                val (la, lo) = nearPoint(q, bias?.dbl("latitude") ?: CITIES[0].second, bias?.dbl("longitude") ?: CITIES[0].third)
                listOf(hit(q, q, la, lo))
            }
        })
    }
    api("GET", "v1/places/details") {
        me; val pid = p("place_id").orEmpty()
        val m = Regex("^sp:(-?[0-9.]+),(-?[0-9.]+):(.*)$").find(pid) ?: fail(404, "place not found")
        val (la, lo, name) = m.destructured
        hit(name, CITIES.firstOrNull { it.first.startsWith(name) }?.first ?: name, la.toDouble(), lo.toDouble())
    }
    api("GET", "v1/places/nearby") {
        me; val la = p("lat")?.toDoubleOrNull() ?: fail(400, "lat required"); val lo = p("lng")?.toDoubleOrNull() ?: fail(400, "lng required")
        obj("places" to CITIES.sortedBy { km(la, lo, it.second, it.third) }.take(8).map { (n, cla, clo) ->
            obj("place_id" to "sp:$cla,$clo:${n.substringBefore(',')}", "name" to n.substringBefore(','), "address" to n,
                "latitude" to cla, "longitude" to clo, "distance_m" to (km(la, lo, cla, clo) * 1000).toInt())
        })
    }
    api("POST", "v1/trips/{id}/geocode") {
        tx {
            val t = visibleTrip(pl("id"), me); val ps = places(t)
            val city = ps.firstNotNullOfOrNull { p -> CITIES.firstOrNull { p.s("name").orEmpty().contains(it.first.substringBefore(','), true) } }
                ?: CITIES.firstOrNull { t.s("title").orEmpty().contains(it.first.substringBefore(','), true) }
            val known = ps.firstOrNull { it.dbl("lat") != null && it.dbl("lng") != null }
            val aLat = known?.dbl("lat") ?: city?.second ?: CITIES[0].second; val aLng = known?.dbl("lng") ?: city?.third ?: CITIES[0].third
            var changed = false
            ps.filter { it.dbl("lat") == null || it.dbl("lng") == null }.forEach { p ->
                val name = p.s("maps_place_search_term") ?: p.s("name").orEmpty()
                val c = CITIES.firstOrNull { it.first.substringBefore(',').equals(name.trim(), true) }
                val (la, lo) = if (c != null) c.second to c.third else nearPoint(name, aLat, aLng)
                p["lat"] = j(la); p["lng"] = j(lo); changed = true
            }
            if (changed) { setPlaces(t, ps); touch(t, me); Hub.push(t.l("id")!!, obj("type" to "route_updated", "trip_id" to t.l("id"))) }
            obj("changed" to changed, "places" to stops(t))
        }
    }
    api("GET", "v1/trips/{id}/route-modes") {
        tx {
            val d = legs(stops(visibleTrip(pl("id"), me))).sumOf { (a, c) -> meters(a, c) }
            obj("modes" to listOf("WALKING" to "Walk", "CYCLING" to "Bike", "CAR" to "Car", "PUBLIC_TRANSPORT" to "Public transport").map { (m, label) ->
                obj("mode" to m, "label" to label, "available" to true, "distance_meters" to d, "duration_seconds" to d / speed(m))
            })
        }
    }
    api("PATCH", "v1/trips/{id}/transport") {
        val mode = body().s("transport_mode")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: fail(400, "transport_mode required")
        tx {
            val t = ownTrip(pl("id"), me); t["transport_mode"] = j(mode); touch(t, me)
            Hub.push(t.l("id")!!, obj("type" to "route_updated", "trip_id" to t.l("id"))); tripDto(t, me)
        }
    }
    api("GET", "v1/trips/{id}/route") {
        val day = p("day").orEmpty(); val mode = p("mode")?.takeIf { it.isNotBlank() } ?: "walking"
        tx {
            val t = visibleTrip(pl("id"), me); val all = stops(t)
            val ss = if (day.isEmpty() || day == "all") all else all.filter { (it.l("day_number") ?: 1).toString() == day }
            val ls = legs(ss).map { (a, c) ->
                val d = meters(a, c)
                obj("from_stop_id" to a.l("id"), "to_stop_id" to c.l("id"), "from_name" to a.s("name"), "to_name" to c.s("name"),
                    "distance_meters" to d, "duration_seconds" to d / speed(mode))
            }
            val days = ss.groupBy { it.l("day_number") ?: 1 }.toSortedMap().map { (d, ds) ->
                val m = legs(ds).sumOf { (a, c) -> meters(a, c) }
                obj("index" to d, "distance_meters" to m, "duration_seconds" to m / speed(mode))
            }
            val next = ss.indexOfFirst { it.s("status")?.uppercase() !in listOf("VISITED", "SKIPPED") }.takeIf { it >= 0 }
            val dist = ls.sumOf { it.l("distance_meters") ?: 0L }
            obj("mode" to mode, "stop_revision" to (t.l("revision") ?: 0), "days" to days, "legs" to ls,
                "summary" to obj("distance_meters" to dist, "duration_seconds" to dist / speed(mode), "stop_count" to ss.size),
                "next_stop" to next?.let { obj("seq" to it + 1, "name" to ss[it].s("name")) })
        }
    }
    api("POST", "v1/trips/{id}/route-preview") {
        val b = body(); val mode = b.s("mode") ?: "walking"
        tx { visibleTrip(pl("id"), me) }
        val pts = b["points"].objs()
        val lines = pts.zipWithNext().mapIndexed { i, (a, c) ->
            val d = km(a.dbl("lat") ?: 0.0, a.dbl("lon") ?: 0.0, c.dbl("lat") ?: 0.0, c.dbl("lon") ?: 0.0) * 1000
            "${i + 1}. ${a.s("name")} -> ${c.s("name")}: ${"%.1f".format(d / 1000)} km, ${(d / speed(mode) / 60).toInt()} min"
        }
        obj("prompt_block" to (listOf("Route preview ($mode${if (b.b("traffic") == true) ", with traffic" else ""}):") + lines).joinToString("\n"))
    }
    api("POST", "v1/trips/{id}/rebuild-schedule") {
        val b = body(); val day = b.l("day") ?: 1; val mode = b.s("mode") ?: "walking"
        tx {
            val t = ownTrip(pl("id"), me); val ps = places(t)
            val dayStops = ps.filter { it.s("type") != "LODGING" && (it.l("day_number") ?: 1) == day }
            var min = (t.s("start_time") ?: "09:00").split(':').let { (it[0].toIntOrNull() ?: 9) * 60 + (it.getOrNull(1)?.toIntOrNull() ?: 0) }
            dayStops.forEachIndexed { i, p ->
                if (i > 0) {
                    val d = meters(dayStops[i - 1], p)
                    p["travel_there_using_transport_mode"] = j(mode.uppercase()); p["travel_distance_m"] = j(d.toDouble()); p["travel_duration_s"] = j(d / speed(mode))
                    min += (d / speed(mode) / 60).toInt()
                }
                p["arrive_time"] = j("%02d:%02d".format(min / 60 % 24, min % 60)); min += (p.l("dwell_minutes") ?: 45L).toInt()
                p["leave_time"] = j("%02d:%02d".format(min / 60 % 24, min % 60))
            }
            setPlaces(t, ps); touch(t, me); Hub.push(t.l("id")!!, obj("type" to "route_updated", "trip_id" to t.l("id")))
            obj("changed" to dayStops.isNotEmpty(), "places" to stops(t))
        }
    }
}

fun Map<String, JsonElement>.dbl(k: String) = this[k].dbl()
fun hit(name: String, address: String, la: Double, lo: Double) =
    obj("place_id" to "sp:$la,$lo:$name", "display_name" to name, "formatted_address" to address, "latitude" to la, "longitude" to lo)
/** A point within about 2 km of (lat, lng), the same for the same name. */
fun nearPoint(name: String, lat: Double, lng: Double): Pair<Double, Double> {
    val h = abs(name.lowercase().hashCode())
    return lat + ((h % 1000) / 1000.0 - 0.5) * 0.036 to lng + (((h / 1000) % 1000) / 1000.0 - 0.5) * 0.05
}
/** The trip's stops (not lodging), in tour order. */
fun stops(t: Map<String, JsonElement>) = places(t).filter { (it.s("type") ?: "STOP") == "STOP" }
fun legs(ss: List<Obj>) = ss.filter { it.dbl("lat") != null && it.dbl("lng") != null }.zipWithNext()
fun meters(a: Map<String, JsonElement>, c: Map<String, JsonElement>): Int =
    (km(a.dbl("lat") ?: 0.0, a.dbl("lng") ?: 0.0, c.dbl("lat") ?: 0.0, c.dbl("lng") ?: 0.0) * 1000).toInt()
/** Metres per second for a travel mode, as the app names them (TransportMode or map travel mode). */
fun speed(mode: String): Double = when (mode.trim().uppercase()) {
    "WALKING", "WALK" -> 1.4
    "CYCLING", "BICYCLING", "BIKE" -> 4.2
    "PUBLIC_TRANSPORT", "TRANSIT" -> 7.0
    else -> 11.0
}

fun deleteTrip(id: Long) {
    Hub.push(id, obj("type" to "sharing_ended", "trip_id" to id))
    Db.trips.remove(id)
    Db.messages.values.removeIf { it.l("trip_id") == id }
    Db.users.values.filter { it.l("active_trip_id") == id }.forEach { it["active_trip_id"] = JsonNull }
}

/** The payload of a JWT (not checked: the stand-in can't verify provider tokens). */
fun jwtClaims(idToken: String?): JsonObject? = runCatching {
    JSON.parseToJsonElement(String(Base64.getUrlDecoder().decode(idToken!!.split('.')[1].trimEnd('=')))).jsonObject
}.getOrNull()

// ---------------------------------------------------------------- main

/** Refuses a WebSocket handshake on [path] with the status [check] gives for its Bearer token (0 = let it through). */
fun Route.gate(path: String, check: (String?) -> Int) = (route(path) {} as RoutingNode).intercept(ApplicationCallPipeline.Call) {
    if (!context.request.path().endsWith("/$path")) return@intercept // not for the routes below this one
    val status = check(context.request.headers["Authorization"]?.removePrefix("Bearer")?.trim())
    if (status != 0) { context.respondText(obj("error" to "refused").toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status)); finish() }
}

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getenv("AA_STAND_IN_PORT")?.toIntOrNull() ?: 8787
    (args.getOrNull(1) ?: System.getenv("AA_STAND_IN_DATA"))?.let { Db.load(File(it)) }
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            routes()
            // Handshake answers as the app expects: 401 for a bad token; 409 on verify-wait when already verified.
            gate("v1/ws") { if (tx { tokenUser(it, "access") } == null) 401 else 0 }
            gate("v1/ws/verify-wait") { tx { tokenUser(it, "ticket") }.let { u -> when { u == null -> 401; u.b("_verified") == true -> 409; else -> 0 } } }
            webSocket("v1/ws") {
                val u = tx { tokenUser(call.request.headers["Authorization"]?.removePrefix("Bearer")?.trim(), "access") }
                    ?: return@webSocket close(CloseReason(4401, "unauthorized"))
                val c = Conn(u, this)
                Hub.conns += c
                val writer = launch { for (text in c.out) send(Frame.Text(text)) }
                c.out.trySend(configEvent())
                try {
                    for (frame in incoming) if (frame is Frame.Text) {
                        runCatching { JSON.parseToJsonElement(frame.readText()).jsonObject }.getOrNull()?.let { Hub.inbound(c, it) }
                    }
                } finally {
                    Hub.conns -= c
                    c.trips.forEach { Hub.presence(c, it, "leave") }
                    writer.cancel()
                }
            }
            webSocket("v1/ws/verify-wait") {
                val ticket = call.request.headers["Authorization"]?.removePrefix("Bearer")?.trim()
                val u = tx { tokenUser(ticket, "ticket") } ?: return@webSocket close(CloseReason(4401, "unknown ticket"))
                val q = Channel<String>(Channel.UNLIMITED)
                Hub.waits.getOrPut(ticket!!) { ConcurrentHashMap.newKeySet() } += q
                val writer = launch { for (text in q) send(Frame.Text(text)) }
                if (tx { u.b("_verified") } == true) q.trySend(obj("type" to "email_verified").toString())
                try { for (frame in incoming) Unit } finally { Hub.waits[ticket]?.remove(q); writer.cancel() }
            }
        }
    }
    server.start(wait = false)
    println("Stand-in backend listening on http://127.0.0.1:$port/  (app: AA_API_ROOT=http://127.0.0.1:$port/)")
    Thread.currentThread().join()
}
