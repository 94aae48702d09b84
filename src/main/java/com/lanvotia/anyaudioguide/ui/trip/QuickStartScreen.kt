/*
 * Renders a place picker where the user either types a search that is autocompleted and resolved,
 * or taps a row from a combined nearby/destination list, and then starts a site guide for the
 * chosen place. Shared screen data comes from the view model's flows, collected with lifecycle
 * awareness. Query, suggestions, selection, the in-flight search job and the autocomplete session
 * token are local remembered state. Every successful pick goes through applyPlace, which commits
 * the selection and renews the token. Entering and leaving the screen are reported to the view
 * model, and location permission is checked or requested once per entry before nearby results can
 * load.
 */
package com.lanvotia.anyaudioguide.ui.trip

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandActionBand
import com.lanvotia.anyaudioguide.ui.components.BrandGoldEyebrow
import com.lanvotia.anyaudioguide.ui.components.BrandPlaceListCard
import com.lanvotia.anyaudioguide.ui.components.BrandPlaceListRow
import com.lanvotia.anyaudioguide.ui.components.BrandPrimaryButton
import com.lanvotia.anyaudioguide.ui.components.BrandSectionRule
import com.lanvotia.anyaudioguide.ui.components.PlaceAutocompleteField
import com.lanvotia.anyaudioguide.ui.components.PlaceAutocompleteSuggestion
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.QuickStartPlace
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Single-screen place picker: search, tap a nearby place, then start the site guide.
 */
@Composable
fun QuickStartScreen(
    onBack: () -> Unit,
    onStarted: (placeId: Long, title: String) -> Unit,
    viewModel: QuickStartViewModel = hiltViewModel(),
) {
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val nearby by viewModel.nearby.collectAsStateWithLifecycle()
    val nearbyLoading by viewModel.nearbyLoading.collectAsStateWithLifecycle()
    val destinations by viewModel.destinations.collectAsStateWithLifecycle()
    val hasLocationFix by viewModel.hasLocationFix.collectAsStateWithLifecycle()
    val userLocation by viewModel.userLocation.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    var query by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<PlaceAutocompleteSuggestion>>(emptyList()) }
    var searchLoading by remember { mutableStateOf(false) }
    // Holds the single coroutine for the latest search, pick or destination lookup; each of those
    // handlers cancels it before launching a new one, so only the newest action is meant to write
    // suggestions or the selection.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // Passed to autocomplete and every resolve call, and replaced with a fresh random UUID after
    // each applied pick and on clear, so one typed search and its final pick share a token.
    var sessionToken by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var selected by remember { mutableStateOf<QuickStartPlace?>(null) }
    // Key of the list row to highlight; it stays null when the selection came from the search
    // field, so no nearby row is marked.
    var selectedRowKey by remember { mutableStateOf<String?>(null) }
    var nearbyExpanded by remember { mutableStateOf(false) }
    // Seeded from the view model's current permission check and then overwritten by the permission
    // dialog result; it only drives which empty-state message is shown.
    var locationPermissionGranted by remember {
        mutableStateOf(viewModel.hasLocationPermission)
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val ok = granted.values.any { it }
        locationPermissionGranted = ok
        if (ok) viewModel.onPermissionGranted()
    }

    // Common commit path for both search picks and row taps: drops focus and the keyboard, shows
    // the place name in the field, hides suggestions and starts a new session token for the next
    // search.
    fun applyPlace(place: QuickStartPlace, rowKey: String? = null) {
        focusManager.clearFocus()
        keyboard?.hide()
        query = place.name
        selected = place
        selectedRowKey = rowKey
        suggestions = emptyList()
        sessionToken = UUID.randomUUID().toString()
    }

    // Keyed on Unit, so onScreenEnter runs once when the screen enters composition and is always
    // paired with onScreenLeave when it leaves.
    DisposableEffect(Unit) {
        viewModel.onScreenEnter()
        onDispose { viewModel.onScreenLeave() }
    }

    // Runs once per entry. If permission is already held, it skips the system dialog and goes
    // straight to onPermissionGranted; otherwise the launcher callback above makes that call.
    LaunchedEffect(Unit) {
        if (viewModel.hasLocationPermission) {
            locationPermissionGranted = true
            viewModel.onPermissionGranted()
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    // Re-keyed on each new message. showSnackbar suspends until the snackbar is dismissed and only
    // then is clearMessage called; a new message arriving meanwhile restarts the effect and
    // cancels the one being shown.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    // A nonzero bottom IME inset means the keyboard is up, and the bottom action band is hidden so
    // it does not sit above the keyboard.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The merged list is rebuilt only when the nearby or destination data changes, not on every
    // recomposition caused by typing.
    val nearbyItems = remember(nearby, destinations) {
        buildQuickStartNearbyList(nearby, destinations)
    }
    // How many rows are shown, and how many are counted as hidden behind the expander row, both
    // depend on nearbyExpanded.
    val visibleNearbyItems = visibleQuickStartNearby(nearbyItems, nearbyExpanded)
    val moreNearbyCount = quickStartMoreCount(nearbyItems.size, nearbyExpanded)

    Scaffold(
        modifier = Modifier.testTag("quick_start_root"),
        topBar = {
            AppChromeTopBar(
                title = stringResource(R.string.quick_start_title),
                subtitle = stringResource(R.string.quick_start_subtitle),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(R.drawable.ic_back),
                            contentDescription = stringResource(R.string.quick_start_cd_back),
                        )
                    }
                },
            )
        },
        bottomBar = {
            if (!imeVisible) {
                // The action band appears only when a place is selected and the keyboard is
                // hidden.
                selected?.let { place ->
                    BrandActionBand {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background(BrandColors.gold.copy(alpha = 0.16f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_pin),
                                    contentDescription = null,
                                    tint = BrandColors.goldDeep,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                            Column(Modifier.weight(1f)) {
                                BrandGoldEyebrow(stringResource(R.string.quick_start_selected_label))
                                Text(
                                    place.name,
                                    modifier = Modifier.padding(top = 3.dp),
                                    color = BrandColors.navy,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            // Clears only the selection; the query text stays. With selected null,
                            // the field shows suggestions again.
                            IconButton(
                                onClick = {
                                    selected = null
                                    selectedRowKey = null
                                },
                                modifier = Modifier.size(44.dp),
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_close),
                                    contentDescription = stringResource(R.string.place_cd_clear),
                                )
                            }
                        }
                        // Disabled while the view model reports busy. onStarted is handed to
                        // startSiteGuide rather than called here.
                        BrandPrimaryButton(
                            enabled = !busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("quick_start_start"),
                            onClick = {
                                viewModel.startSiteGuide(place, onStarted)
                            },
                        ) {
                            Text(stringResource(R.string.quick_start_start_guide))
                        }
                    }
                }
            }
        },
        snackbarHost = {},
        containerColor = BrandColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize()) {
        // The scaffold padding is applied before scrolling so content starts below the top bar and
        // clears the bottom band.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PlaceAutocompleteField(
                query = query,
                // The picked place's address shows under the field once a place is resolved.
                resolvedSubtitle = selected?.address,
                onQueryChange = { q ->
                    query = q
                    selected = null
                    selectedRowKey = null
                    searchJob?.cancel()
                    searchLoading = q.trim().length >= 2
                    searchJob = scope.launch {
                        // Queries that trim to under 2 characters never call autocomplete. For
                        // example, "a " trims to "a" (length 1) and just empties the list, while
                        // "ab" is sent.
                        if (q.trim().length < 2) {
                            suggestions = emptyList()
                            return@launch
                        }
                        // Uses the current session token and the last known user location. The
                        // spinner is turned off only after the call returns.
                        suggestions = viewModel.autocomplete(q, sessionToken, userLocation)
                        searchLoading = false
                    }
                },
                suggestions = if (selected == null) suggestions else emptyList(),
                onPick = { suggestion ->
                    searchJob?.cancel()
                    suggestions = emptyList()
                    // Only suggestions with a place id need a lookup before they can be applied.
                    searchLoading = suggestion.placeId != null
                    query = suggestion.primary
                    searchJob = scope.launch {
                        val resolved = viewModel.resolveSuggestion(suggestion, sessionToken)
                        // A suggestion that has no place id is converted directly when resolving
                        // returns null. One with a place id whose lookup fails yields null, so
                        // nothing is applied and the field keeps the primary text.
                        val place = resolved
                            ?: if (suggestion.placeId == null) suggestion.toQuickStartPlace() else null
                        searchLoading = false
                        // No row key is passed, so a search pick never highlights a list row.
                        if (place != null) applyPlace(place)
                    }
                },
                onClear = {
                    searchJob?.cancel()
                    query = ""
                    suggestions = emptyList()
                    selected = null
                    selectedRowKey = null
                    searchLoading = false
                    sessionToken = UUID.randomUUID().toString()
                },
                placeholder = stringResource(R.string.quick_start_search_placeholder),
                isLoading = searchLoading,
            )

            // When emptyCopy is non-null the section shows that text instead of the rows below.
            QuickStartPlaceSection(
                title = stringResource(R.string.quick_start_nearby),
                emptyCopy = nearbyEmptyCopy(
                    locationEnabled = locationPermissionGranted,
                    hasLocationFix = hasLocationFix,
                    isRefreshing = nearbyLoading,
                    hasItems = nearbyItems.isNotEmpty(),
                ),
            ) {
                // Dividers go only between rows, never above the first one.
                visibleNearbyItems.forEachIndexed { index, item ->
                    if (index > 0) {
                        HorizontalDivider(color = BrandColors.hairline)
                    }
                    // Blank subtitles fall back to a destination-reason label. A null distance is
                    // shown with the "inside" string rather than a number.
                    BrandPlaceListRow(
                        name = item.name,
                        subtitle = item.subtitle.ifBlank { destinationSubtitle(item) },
                        distance = item.distanceM?.let { distanceText(context, it) }
                            ?: stringResource(R.string.quick_start_distance_inside),
                        selected = item.key == selectedRowKey,
                        contentDescription = stringResource(R.string.quick_start_cd_select_place, item.name),
                        onClick = {
                            when {
                                // A nearby row is checked first, so an item carrying both a nearby
                                // entry and a destination is treated as nearby. Its conversion is
                                // synchronous and applied immediately with the row key.
                                item.nearby != null -> {
                                    applyPlace(viewModel.nearbyToPlace(item.nearby), rowKey = item.key)
                                }
                                // A destination row needs an asynchronous resolve. It cancels any
                                // pending search and shows no spinner, and a null result leaves
                                // the current selection untouched.
                                item.destination != null -> {
                                    focusManager.clearFocus()
                                    keyboard?.hide()
                                    searchJob?.cancel()
                                    searchLoading = false
                                    searchJob = scope.launch {
                                        val resolved = viewModel.resolveBrowseDestination(
                                            item = item.destination,
                                            sessionToken = sessionToken,
                                        )
                                        if (resolved != null) {
                                            applyPlace(resolved, rowKey = item.key)
                                        }
                                    }
                                }
                            }
                        },
                    )
                }
                // Shown only while hidden items remain; tapping it sets nearbyExpanded, which
                // makes the visible list and the more count recompute.
                if (moreNearbyCount > 0) {
                    HorizontalDivider(color = BrandColors.hairline)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .clickable { nearbyExpanded = true }
                            .padding(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.quick_start_more, moreNearbyCount),
                            modifier = Modifier.weight(1f),
                            color = BrandColors.goldDeep,
                            fontSize = 13.5.sp,
                        )
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = stringResource(R.string.quick_start_cd_more),
                            modifier = Modifier.size(16.dp),
                            tint = BrandColors.goldDeep,
                        )
                    }
                }
            }

        }
        // The Scaffold's snackbar slot is left empty, and the host is overlaid at the top of the
        // Box instead. zIndex keeps it drawn above the scrolling column, and the scaffold padding
        // keeps it below the top bar.
        AppChromeSnackbarHost(
            snackbarHostState,
            Modifier
                .align(Alignment.TopCenter)
                .padding(padding)
                .zIndex(10f),
        )
        }
    }
}

/**
 * Picks units by a 1,000 m threshold: 1500 is passed as 1.5 to the kilometre string, while 999
 * goes unchanged to the metre string. The final formatting comes from those string resources.
 */
internal fun distanceText(context: Context, distanceM: Int): String {
    return if (distanceM >= 1_000) {
        context.getString(R.string.quick_start_distance_km, distanceM / 1_000.0)
    } else {
        context.getString(R.string.quick_start_distance_m, distanceM)
    }
}

/**
 * Section header plus either a muted explanatory line or the list card, never both.
 */
@Composable
private fun QuickStartPlaceSection(
    title: String,
    emptyCopy: String?,
    content: @Composable () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BrandSectionRule(title, modifier = Modifier.padding(top = 12.dp))
        if (emptyCopy != null) {
            Text(
                emptyCopy,
                color = BrandColors.navy.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            BrandPlaceListCard(content = content)
        }
    }
}

/**
 * Messages are checked in priority order. Any items suppress all copy. Then come missing
 * permission, no location fix and an in-progress refresh, and otherwise the generic empty text.
 * For example, permission granted, fix present and loading gives the "finding destinations"
 * message.
 */
@Composable
private fun nearbyEmptyCopy(
    locationEnabled: Boolean,
    hasLocationFix: Boolean,
    isRefreshing: Boolean,
    hasItems: Boolean,
): String? = when {
    hasItems -> null
    !locationEnabled -> stringResource(R.string.tours_location_off_hint)
    !hasLocationFix -> stringResource(R.string.tours_waiting_location)
    isRefreshing -> stringResource(R.string.tours_finding_destinations)
    else -> stringResource(R.string.quick_start_nearby_empty)
}

/**
 * Used only when the item's own subtitle is blank. Non-destination items return that subtitle
 * unchanged, and destinations map reason "region" or "city" to their labels, with any other reason
 * getting the generic suggestion label.
 */
@Composable
private fun destinationSubtitle(item: QuickStartNearbyItem): String {
    val destination = item.destination ?: return item.subtitle
    return when (destination.reason) {
        "region" -> stringResource(R.string.dest_seed_reason_region)
        "city" -> stringResource(R.string.dest_seed_reason_city)
        else -> stringResource(R.string.dest_seed_reason_suggestion)
    }
}
