/*
 * Keeps a trip's audio playback in step across devices: the owner device sends its play, pause and
 * position changes to the realtime client, and other members apply incoming `playback_sync` events
 * to their own player. `onTripChanged` sets the identity and role and resets per-trip state,
 * `handleEvent` consumes `presence`, `playback_sync` and `broadcast_state` events, and
 * `onLocalTransport` sends the owner's actions. While the owner plays, a heartbeat re-sends the
 * position every 8 s. Outgoing sends, heartbeats and remote applies share cached media ids and
 * take turns on one mutex. `bind` has to run before any of this work, because coroutines are only
 * launched through the bound scope.
 */
package com.lanvotia.anyaudioguide.data.realtime

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.billing.ExplorerPlan
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.PresenceLabels
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Co-listening Insync: host broadcasts local transport; guests mirror it.
 * Host-only toggle via [setInsyncEnabled].
 */
@Singleton
class TourPlaybackSync @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val tripRealtime: TripRealtimeClient,
    internal val tripRepository: TripRepository,
    private val profile: ProfileRepository,
    internal val guideAudioPlayer: GuideAudioPlayer,
    internal val hostTourAudio: HostTourAudioSync,
    internal val appSettings: AppSettingsRepository,
    internal val log: AppLogger,
) {
    /**
     * Stays null until bind is called. Every launch goes through scope?.launch, so before that,
     * persisting, sending transport and applying remote playback are skipped without error.
     */
    private var scope: CoroutineScope? = null

    fun bind(scope: CoroutineScope) {
        this.scope = scope
    }

    /**
     * Identity and role of the current trip. Only onTripChanged sets these; presence, leading and
     * following all read them.
     */
    private var localTripId: Long? = null
    private var serverTripId: Long? = null
    private var selfUserId: Long? = null
    private var selfDisplayName: String? = null
    /**
     * True only when the trip's membershipRole equals "owner", ignoring case; a null role counts
     * as not owner. Together with _insyncEnabled it decides whether this device leads or follows.
     */
    private var isOwner = false

    /**
     * One flag with two meanings: on the owner it means this device is leading, on any other
     * member it means this device is following the host.
     */
    private val _insyncEnabled = MutableStateFlow(false)
    val insyncEnabled: StateFlow<Boolean> = _insyncEnabled.asStateFlow()

    /** Guest follows the host; local transport controls are locked. */
    private val _hostControlsLocked = MutableStateFlow(false)
    val hostControlsLocked: StateFlow<Boolean> = _hostControlsLocked.asStateFlow()

    /**
     * Starts at 1, and publishPresence never sets it below 1, so the local user always counts even
     * while the presence set is empty.
     */
    private val _presenceCount = MutableStateFlow(1)
    val presenceCount: StateFlow<Int> = _presenceCount.asStateFlow()

    private val _presenceLine = MutableStateFlow<String?>(null)
    val presenceLine: StateFlow<String?> = _presenceLine.asStateFlow()

    private val _presenceNames = MutableStateFlow<List<String>>(emptyList())
    val presenceNames: StateFlow<List<String>> = _presenceNames.asStateFlow()

    private val _presenceChips = MutableStateFlow<List<PresenceLabels.Chip>>(emptyList())
    val presenceChips: StateFlow<List<PresenceLabels.Chip>> = _presenceChips.asStateFlow()

    internal val _leaderLabel = MutableStateFlow<String?>(null)
    val leaderLabel: StateFlow<String?> = _leaderLabel.asStateFlow()

    internal val _catchingUp = MutableStateFlow(false)
    val catchingUp: StateFlow<Boolean> = _catchingUp.asStateFlow()

    /** Last `playback_sync` not yet applied because local turns have not arrived yet. */
    internal var pendingSync: RealtimeEvent? = null

    internal val _pendingAudioServerMessageId = MutableStateFlow<Long?>(null)
    val pendingAudioServerMessageId: StateFlow<Long?> = _pendingAudioServerMessageId.asStateFlow()

    /**
     * Server user ids currently present, including the local user once seedSelfPresence has added
     * them.
     */
    private val presenceUserIds = mutableSetOf<Long>()
    /** Server user_id → cached display_name from presence/playback_sync events. */
    private val presenceLabels = mutableMapOf<Long, String>()
    /** Server user_id → first presence join timestamp (ms epoch). */
    private val presenceJoinedAt = mutableMapOf<Long, Long>()
    /**
     * Only one heartbeat runs at a time; startHeartbeat cancels the previous job before it
     * launches a new one.
     */
    private var heartbeatJob: Job? = null
    /**
     * Media ids, durations and completeness from the last published payload. They are reused for
     * sends that do not publish again, and cleared whenever the server message id changes.
     */
    private var lastMediaIds: List<Long> = emptyList()
    private var lastDurationsMs: List<Long> = emptyList()
    private var lastPlaylistComplete: Boolean = true
    private var lastMessageId: Long? = null
    /**
     * Smoothed round-trip estimate that starts at 200 ms and is updated only by adjustedPosition.
     */
    private var estimatedRttMs = 200L
    /**
     * True while a remote sync is being applied. onLocalTransport returns early during that time,
     * so player changes caused by the remote sync are not sent back out.
     */
    internal var applyingRemote = false
    /**
     * Serialises outgoing transport sends, heartbeat ticks, remote applies and the delayed "off"
     * broadcast state, so they never interleave on the shared caches.
     */
    private val transportMutex = Mutex()

    /**
     * tripChanged compares only server trip ids. Switching between local trips that share a server
     * id, or that both have none, does not count as a change.
     */
    fun onTripChanged(trip: TripEntity?, selfUserId: Long?, selfDisplayName: String? = null) {
        val server = trip?.serverTripId
        val tripChanged = server != serverTripId
        localTripId = trip?.id
        serverTripId = server
        this.selfUserId = selfUserId
        this.selfDisplayName = selfDisplayName?.trim()?.takeIf { it.isNotBlank() }
        isOwner = trip?.membershipRole.equals("owner", ignoreCase = true)
        // A null trip tears everything down. publishPresence then still shows one chip for the
        // local user, named from selfDisplayName or the "you" string.
        if (trip == null) {
            heartbeatJob?.cancel()
            heartbeatJob = null
            pendingSync = null
            _catchingUp.value = false
            _pendingAudioServerMessageId.value = null
            presenceUserIds.clear()
            presenceLabels.clear()
            presenceJoinedAt.clear()
            lastMediaIds = emptyList()
            lastDurationsMs = emptyList()
            lastPlaylistComplete = true
            publishPresence()
            _leaderLabel.value = null
            _insyncEnabled.value = false
            refreshHostControlsLocked()
            refreshBroadcastTimeline()
            return
        }
        // When shouldResetGuestBroadcast reports a reset, Insync is turned off for both roles; the
        // owner also loses its "Leading" label.
        if (shouldResetGuestBroadcast(tripChanged)) {
            if (!isOwner) {
                _insyncEnabled.value = false
            } else {
                _insyncEnabled.value = false
                _leaderLabel.value = null
            }
        }
        // Drift correction is switched off on every device that is not currently following,
        // including the owner.
        if (!isCollaboratorFollowing()) {
            guideAudioPlayer.setInsyncFollowDrift(false, 0L)
        }
        refreshHostControlsLocked()
        refreshBroadcastTimeline()
        // The same check runs again after the flag has been refreshed. It stops any heartbeat,
        // drops a pending sync, and rebuilds presence from the local user alone.
        if (shouldResetGuestBroadcast(tripChanged)) {
            heartbeatJob?.cancel()
            heartbeatJob = null
            pendingSync = null
            _catchingUp.value = false
            _pendingAudioServerMessageId.value = null
            if (!isOwner) {
                _leaderLabel.value = null
            }
            lastMediaIds = emptyList()
            lastDurationsMs = emptyList()
            lastPlaylistComplete = true
            presenceUserIds.clear()
            presenceLabels.clear()
            presenceJoinedAt.clear()
            seedSelfPresence()
            publishPresence()
        } else if (selfUserId != null) {
            seedSelfPresence()
            publishPresence()
        }
    }

    /**
     * Keeps the first join time if one exists, and stores a label only when a display name is
     * known.
     */
    private fun seedSelfPresence() {
        val uid = selfUserId ?: return
        presenceUserIds.add(uid)
        if (presenceJoinedAt[uid] == null) {
            presenceJoinedAt[uid] = System.currentTimeMillis()
        }
        selfDisplayName?.let { presenceLabels[uid] = it }
    }

    /**
     * Returns at once on non-owners. Enabling also needs a plan that ExplorerPlan.canHostBroadcast
     * accepts, while disabling is never blocked by the plan.
     */
    fun setInsyncEnabled(enabled: Boolean, persist: Boolean = true) {
        if (!isOwner) return
        if (enabled) {
            val me = profile.cachedMe.value
            if (!ExplorerPlan.canHostBroadcast(me?.plan)) {
                log.ui("insync_blocked_plan", "plan=${me?.plan}")
                return
            }
        }
        val wasEnabled = _insyncEnabled.value
        // This has to run before the flag is cleared, because onLocalTransport checks isLeading
        // before it launches its coroutine.
        if (!enabled && wasEnabled) {
            // The final pause goes out while this device is still leading.
            onLocalTransport(
                action = "pause",
                localTurnId = null,
                audioPath = guideAudioPlayer.state.value.audioPath,
                positionMs = guideAudioPlayer.state.value.positionMs,
                playing = false,
            )
        }
        _insyncEnabled.value = enabled
        if (!enabled) {
            heartbeatJob?.cancel()
            heartbeatJob = null
            _leaderLabel.value = null
        } else {
            _leaderLabel.value = "Leading"
        }
        refreshHostControlsLocked()
        refreshBroadcastTimeline()
        // Auto-enable passes persist = false, so turning on automatically never overwrites the
        // owner's stored choice.
        if (persist) {
            localTripId?.let { id ->
                val sync = scope
                if (sync != null) {
                    sync.launch {
                        appSettings.setHostInsyncPreference(id, enabled)
                        log.ui("insync_pref_saved", "tripId=$id enabled=$enabled")
                    }
                }
            }
        }
        // Broadcast state is sent whether or not the preference is persisted. "Off" waits behind the
        // final pause on the transport mutex, as a pause that reached guests after it would put them
        // back into follow mode.
        if (!enabled && wasEnabled) {
            // Without a bound scope, the "off" state is sent right away instead of waiting on the
            // mutex.
            scope?.launch { transportMutex.withLock { emitBroadcastState(false) } } ?: emitBroadcastState(false)
        } else {
            emitBroadcastState(enabled)
        }
        // Turning on from off sends the current track and position at once, so guests do not have
        // to wait for the next action or heartbeat.
        if (enabled && !wasEnabled) {
            emitCurrentTransportIfAny()
        }
    }

    /**
     * Does nothing without a server trip id or on a non-owner, so only the owner ever sends
     * broadcast state.
     */
    private fun emitBroadcastState(enabled: Boolean) {
        val sid = serverTripId ?: return
        if (!isOwner) return
        tripRealtime.sendBroadcastState(sid, enabled)
    }

    /**
     * The player's broadcast timeline is on whenever this device takes part in Insync, as the
     * leader or as a follower.
     */
    private fun refreshBroadcastTimeline() {
        guideAudioPlayer.setBroadcastTimeline(isLeading() || isCollaboratorFollowing())
    }

    fun isLeading(): Boolean = isOwner && _insyncEnabled.value

    fun isCollaboratorFollowing(): Boolean = !isOwner && _insyncEnabled.value

    private fun refreshHostControlsLocked() {
        _hostControlsLocked.value = isCollaboratorFollowing()
    }

    /**
     * All events are ignored until a server trip id is known, and each branch also drops events
     * that belong to a different trip.
     */
    fun handleEvent(ev: RealtimeEvent) {
        val sid = serverTripId ?: return
        when (ev.type) {
            "presence" -> {
                if (ev.trip_id != sid) return
                val uid = ev.user_id ?: return
                // Any other event value leaves the sets unchanged, but presence is still
                // republished.
                when (ev.event) {
                    "join" -> {
                        presenceUserIds.add(uid)
                        if (presenceJoinedAt[uid] == null) {
                            presenceJoinedAt[uid] = System.currentTimeMillis()
                        }
                        labelFromEvent(ev)?.let { presenceLabels[uid] = it }
                    }
                    "leave" -> {
                        // Removing the join time means a user who leaves and comes back gets a new
                        // timestamp.
                        presenceUserIds.remove(uid)
                        presenceLabels.remove(uid)
                        presenceJoinedAt.remove(uid)
                    }
                }
                publishPresence()
            }
            "playback_sync" -> {
                if (ev.trip_id != sid) return
                // A leading device never applies remote playback.
                if (isLeading()) return
                labelFromEvent(ev)?.let { label ->
                    ev.user_id?.let { presenceLabels[it] = label }
                }
                // A sync reaching a guest turns following on even if the matching broadcast_state
                // event was never received.
                if (!isOwner && !_insyncEnabled.value) {
                    _insyncEnabled.value = true
                    refreshHostControlsLocked()
                    refreshBroadcastTimeline()
                }
                applyRemotePlayback(ev)
            }
            "broadcast_state" -> {
                if (ev.trip_id != sid) return
                // The owner is authoritative for Insync; only followers apply broadcast state.
                if (isOwner) return
                val enabled = ev.enabled ?: return
                _insyncEnabled.value = enabled
                if (!enabled) {
                    guideAudioPlayer.setInsyncFollowDrift(false, 0L)
                    _leaderLabel.value = null
                } else {
                    // The leader label comes from the event's name first, then from the cached
                    // presence label. If neither exists, the previous label stays.
                    labelFromEvent(ev)?.let { _leaderLabel.value = it }
                    ?: ev.user_id?.let { uid -> presenceLabels[uid]?.let { _leaderLabel.value = it } }
                }
                refreshHostControlsLocked()
                refreshBroadcastTimeline()
                log.ui("broadcast_state_applied", "enabled=$enabled")
            }
        }
    }

    /**
     * Retries the held sync once local turns may have arrived. This method does not clear
     * pendingSync; that is left to the apply path.
     */
    fun onLocalMessagesUpdated() {
        val ev = pendingSync ?: return
        applyRemotePlayback(ev)
    }

    /**
     * Sends nothing unless this device is leading, is not applying a remote sync, and has both a
     * local and a server trip id. All work runs under transportMutex in the bound scope.
     */
    fun onLocalTransport(
        action: String,
        localTurnId: Long?,
        audioPath: String?,
        positionMs: Long,
        playing: Boolean,
    ) {
        if (applyingRemote) return
        if (!isLeading()) return
        val sid = serverTripId ?: return
        val tripId = localTripId ?: return

        scope?.launch {
            try {
                transportMutex.withLock {
                    // Without a resolvable server message id, nothing is sent for this action.
                    val messageId = resolveServerMessageId(tripId, localTurnId, audioPath) ?: return@withLock
                    // When the message changes, the old media ids are dropped so they are never
                    // attached to the new message. complete stays false until a new payload
                    // arrives.
                    if (lastMessageId != null && lastMessageId != messageId) {
                        lastMediaIds = emptyList()
                        lastDurationsMs = emptyList()
                        lastPlaylistComplete = false
                    }
                    lastMessageId = messageId
                    // A path is only used when the file exists on disk; otherwise no publish is
                    // attempted.
                    val path = audioPath?.takeIf { File(it).exists() }
                    // Audio is published on play, or when no media ids are cached yet. A pause of
                    // audio that is already published reuses the cache, and a null result from
                    // ensurePublished keeps the previous values.
                    if (path != null && (playing || lastMediaIds.isEmpty())) {
                        hostTourAudio.ensurePublished(sid, messageId, path)?.let { payload ->
                            lastMediaIds = payload.mediaIds
                            lastDurationsMs = payload.durationsMs
                            lastPlaylistComplete = payload.complete
                        }
                    }
                    val speed = appSettings.getPlaybackSpeed()
                    tripRealtime.sendPlayback(
                        tripId = sid,
                        action = action,
                        messageId = messageId,
                        positionMs = positionMs.coerceAtLeast(0L),
                        playing = playing,
                        mediaIds = lastMediaIds.takeIf { it.isNotEmpty() },
                        durationsMs = lastDurationsMs.takeIf { it.isNotEmpty() },
                        playbackSpeed = speed,
                        complete = lastPlaylistComplete,
                    )
                    // Checked again because Insync may have been switched off while this coroutine
                    // waited for the mutex. The final pause sent during switch-off therefore does
                    // not bring the label back.
                    if (isLeading()) _leaderLabel.value = "Leading"
                    // Any playing state starts or restarts the heartbeat, and every non-playing
                    // action stops it.
                    if (playing) {
                        startHeartbeat(sid, messageId)
                    } else {
                        heartbeatJob?.cancel()
                        heartbeatJob = null
                    }
                }
            } catch (e: Exception) {
                // Failures are logged and not rethrown, so one failed send does not stop later
                // actions.
                log.ui("insync_transport_fail", "action=$action err=${e.message}")
            }
        }
    }

    /**
     * Every 8 s, while this device leads and the player reports playing, re-sends the live
     * position. For example, starting at t = 0 it sends at about 8 s, 16 s and so on, and it stops
     * at the first tick that finds playback paused.
     */
    private fun startHeartbeat(tripServerId: Long, messageId: Long) {
        heartbeatJob?.cancel()
        val launchScope = scope ?: return
        heartbeatJob = launchScope.launch {
            while (isActive && isLeading()) {
                delay(HEARTBEAT_INTERVAL_MS)
                if (!isLeading()) break
                // Stops the loop once local playback is no longer running.
                var keepBeating = true
                try {
                    transportMutex.withLock {
                        val state = guideAudioPlayer.state.value
                        if (!state.isPlaying) {
                            keepBeating = false
                            return@withLock
                        }
                        val path = state.audioPath?.takeIf { File(it).exists() }
                        val tripId = localTripId
                        // The message id is resolved from the live audio path, so track changes
                        // reach guests without a new transport action. It falls back to the last
                        // known id and then to the id the heartbeat started with.
                        val liveMessageId = when {
                            path == null || tripId == null -> null
                            else -> resolveServerMessageId(tripId, null, path)
                        } ?: lastMessageId ?: messageId
                        if (lastMessageId != null && lastMessageId != liveMessageId) {
                            lastMediaIds = emptyList()
                            lastDurationsMs = emptyList()
                            lastPlaylistComplete = false
                        }
                        lastMessageId = liveMessageId
                        if (path != null) {
                            hostTourAudio.ensurePublished(tripServerId, liveMessageId, path)?.let { payload ->
                                lastMediaIds = payload.mediaIds
                                lastDurationsMs = payload.durationsMs
                                lastPlaylistComplete = payload.complete
                            }
                        }
                        val speed = appSettings.getPlaybackSpeed()
                        tripRealtime.sendPlayback(
                            tripId = tripServerId,
                            action = "heartbeat",
                            messageId = liveMessageId,
                            positionMs = state.positionMs.coerceAtLeast(0L),
                            playing = true,
                            mediaIds = lastMediaIds.takeIf { it.isNotEmpty() },
                            durationsMs = lastDurationsMs.takeIf { it.isNotEmpty() },
                            playbackSpeed = speed,
                            complete = lastPlaylistComplete,
                        )
                    }
                } catch (e: Exception) {
                    log.ui("insync_heartbeat_fail", "messageId=$messageId err=${e.message}")
                }
                if (!keepBeating) break
            }
        }
    }

    /**
     * A missing message_id drops the event. A missing position becomes 0, and a missing server_ms
     * becomes 0, which makes adjustedPosition skip the clock correction. playing falls back to
     * "any action other than pause".
     */
    private fun applyRemotePlayback(ev: RealtimeEvent) {
        val tripId = localTripId ?: return
        val messageId = ev.message_id ?: return
        val rawPositionMs = ev.position_ms ?: 0L
        val serverMs = ev.server_ms ?: 0L
        val playing = ev.playing ?: (ev.action != "pause")
        val mediaIds = ev.media_ids.orEmpty()
        val durationsMs = ev.durations_ms.orEmpty()

        scope?.launch {
            // The flag is set before waiting on the mutex, so local reports made during the wait
            // are dropped too, and finally clears it even when the apply throws.
            applyingRemote = true
            try {
                transportMutex.withLock {
                    applyRemotePlayback(ev, tripId, messageId, mediaIds, durationsMs, playing, rawPositionMs, serverMs)
                }
            } finally {
                applyingRemote = false
            }
        }
    }

    /**
     * Leaves only the local user in presence and turns Insync off locally without sending a pause
     * or a broadcast state. With the count back at 1, publishPresence neither auto-enables nor
     * sends "off".
     */
    fun clearGuestsAfterStopSharing() {
        val self = selfUserId
        presenceUserIds.clear()
        presenceLabels.clear()
        presenceJoinedAt.clear()
        if (self != null) {
            presenceUserIds.add(self)
            if (presenceJoinedAt[self] == null) {
                presenceJoinedAt[self] = System.currentTimeMillis()
            }
            selfDisplayName?.let { presenceLabels[self] = it }
        }
        _insyncEnabled.value = false
        _leaderLabel.value = null
        publishPresence()
        refreshHostControlsLocked()
        refreshBroadcastTimeline()
        log.ui("presence_cleared_stop_sharing", "tripId=$localTripId")
    }

    private fun publishPresence() {
        // For example, eight present users including self give a count of 8 but at most six chips:
        // self first, then five others.
        _presenceCount.value = presenceUserIds.size.coerceAtLeast(1)
        val selfId = selfUserId
        val chips = mutableListOf<PresenceLabels.Chip>()
        // Blank names and names that look like emails are never shown. The fallback order is
        // cached label, then selfDisplayName, then the "you" string.
        val selfName = selfId?.let { id ->
            presenceLabels[id]?.takeIf { it.isNotBlank() && !looksLikeEmail(it) }
                ?: selfDisplayName?.takeIf { it.isNotBlank() && !looksLikeEmail(it) }
                ?: appContext.getString(R.string.chat_label_you)
        } ?: selfDisplayName?.takeUnless { looksLikeEmail(it) }
            ?: appContext.getString(R.string.chat_label_you)
        chips.add(
            PresenceLabels.Chip(
                userId = selfId,
                name = selfName,
                joinedAtMs = selfId?.let { presenceJoinedAt[it] },
            )
        )
        // Up to five other members follow the local user.
        presenceUserIds.filter { it != selfUserId }.take(5).forEach { uid ->
            val name = presenceLabels[uid]?.takeIf { it.isNotBlank() && !looksLikeEmail(it) }
                ?: appContext.getString(R.string.presence_guest)
            chips.add(
                PresenceLabels.Chip(
                    userId = uid,
                    name = name,
                    joinedAtMs = presenceJoinedAt[uid],
                )
            )
        }
        // The final names and order come from PresenceLabels.formatPresenceChips; the line and
        // name list are built from its result.
        val guestLabel = appContext.getString(R.string.presence_guest)
        val formatted = PresenceLabels.formatPresenceChips(chips, guestLabel)
        _presenceChips.value = formatted
        _presenceNames.value = formatted.map { it.name }
        _presenceLine.value = formatted.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.name }
        maybeAutoEnableHostInsync()
        // The owner repeats "on" after every presence change, so newly joined guests learn the
        // state. "Off" is only sent while someone else is present.
        if (isOwner && _insyncEnabled.value) {
            emitBroadcastState(true)
        } else if (isOwner && !_insyncEnabled.value && _presenceCount.value > 1) {
            emitBroadcastState(false)
        }
    }

    private fun looksLikeEmail(value: String): Boolean =
        value.contains('@') && !value.contains(' ')

    internal fun labelFromEvent(ev: RealtimeEvent): String? =
        ev.display_name?.takeIf { it.isNotBlank() && !looksLikeEmail(it) }

    /**
     * Only an explicitly stored false blocks auto-enable; no stored preference allows it. The
     * count and plan are checked again after the suspending read, because presence may have
     * changed in the meantime.
     */
    private fun maybeAutoEnableHostInsync() {
        if (!isOwner) return
        if (_insyncEnabled.value) return
        if (_presenceCount.value <= 1) return
        val tripId = localTripId ?: return
        val launchScope = scope ?: return
        launchScope.launch {
            val pref = appSettings.getHostInsyncPreference(tripId)
            if (pref == false) {
                log.ui("insync_auto_skip", "tripId=$tripId reason=pref_off")
                return@launch
            }
            if (!_insyncEnabled.value && _presenceCount.value > 1) {
                if (!ExplorerPlan.canHostBroadcast(profile.cachedMe.value?.plan)) {
                    log.ui("insync_auto_skip", "tripId=$tripId reason=plan")
                    return@launch
                }
                setInsyncEnabled(true, false)
                log.ui("insync_auto_on", "tripId=$tripId presence=${_presenceCount.value}")
            }
        }
    }

    /**
     * Sends nothing when the player has no audio path; otherwise it reports the current state as
     * "play" or "pause".
     */
    private fun emitCurrentTransportIfAny() {
        val state = guideAudioPlayer.state.value
        val path = state.audioPath ?: return
        onLocalTransport(
            action = if (state.isPlaying) "play" else "pause",
            localTurnId = null,
            audioPath = path,
            positionMs = state.positionMs,
            playing = state.isPlaying,
        )
    }

    /**
     * Prefers the given label, then the cached presence label. Emails are filtered out, and "host"
     * is passed when neither is usable.
     */
    internal fun displayNameFor(userId: Long?, label: String?): String {
        val raw = label?.takeIf { it.isNotBlank() && !looksLikeEmail(it) }
            ?: userId?.let { presenceLabels[it] }?.takeUnless { looksLikeEmail(it) }
        return PresenceLabels.displayName(raw ?: "host", appContext.getString(R.string.presence_guest))
    }

    /** Server message id for a local turn, by turn id first, then by audio path among recent turns. */
    private suspend fun resolveServerMessageId(localTripId: Long, localTurnId: Long?, audioPath: String?): Long? {
        // Turn ids of 0 or below are skipped. If the turn lookup and the path match among the
        // recent turns (requested with 80) both fail, the last message id is returned, which may
        // itself be null.
        if (localTurnId != null && localTurnId > 0L) {
            tripRepository.getTurn(localTurnId)?.serverMessageId?.let { return it }
        }
        if (audioPath.isNullOrBlank()) return lastMessageId
        return tripRepository.getRecentTurns(localTripId, 80)
            .firstOrNull { it.audioPath == audioPath }
            ?.serverMessageId
            ?: lastMessageId
    }

    /** Host position shifted by the clamped clock delta plus half the smoothed round-trip estimate. */
    internal fun adjustedPosition(positionMs: Long, serverMs: Long): Long {
        // Example: position 10000 with server_ms 300 ms ago gives delta 300, RTT (200×3+300)/4 =
        // 225, half 112, result 10412. The delta is clamped to ±2000, and the RTT sample is capped
        // at 800. A negative delta still shifts the position but never updates the RTT.
        if (serverMs <= 0L) return positionMs.coerceAtLeast(0L)
        val now = System.currentTimeMillis()
        val clockDelta = (now - serverMs).coerceIn(-2000L, 2000L)
        if (clockDelta > 0L) {
            estimatedRttMs = (estimatedRttMs * 3L + clockDelta.coerceAtMost(800L)) / 4L
        }
        val rttHalf = estimatedRttMs / 2L
        return (positionMs + clockDelta + rttHalf).coerceAtLeast(0L)
    }

    companion object {
        private const val HARD_SEEK_DRIFT_MS = 25_000L
        /**
         * Spacing between heartbeat sends while leading and playing.
         */
        private const val HEARTBEAT_INTERVAL_MS = 8_000L
    }
}
