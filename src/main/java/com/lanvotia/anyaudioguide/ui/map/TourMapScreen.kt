package com.lanvotia.anyaudioguide.ui.map

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapEffect
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MapsComposeExperimentalApi
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberUpdatedMarkerState
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.domain.model.mapsId
import com.lanvotia.anyaudioguide.domain.model.pinLat
import com.lanvotia.anyaudioguide.domain.model.pinLng
import com.lanvotia.anyaudioguide.domain.model.postalLine
import com.lanvotia.anyaudioguide.map.GoogleMapsDirLinks
import com.lanvotia.anyaudioguide.ui.components.AaDialog
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.AaSheet
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandCard
import com.lanvotia.anyaudioguide.ui.components.BrandPlaceListCard
import com.lanvotia.anyaudioguide.ui.components.BrandPlaceListRow
import com.lanvotia.anyaudioguide.ui.components.BrandSectionRule
import com.lanvotia.anyaudioguide.ui.components.ThreeDotPulse
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.MapBasemapPrefsViewModel
import com.lanvotia.anyaudioguide.viewmodel.TourMapSelection
import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel
import kotlinx.coroutines.launch

/**
 * The tour on a Google map: the stops and places of the chosen day, the route by travel mode, a
 * day and stop stepper, and per place: navigate, make current, ask the guide, edit, remove. The
 * overflow geocodes stops, rebuilds the schedule, sends travel times to the guide, exports GPX
 * and pre-downloads the tiles.
 */
@OptIn(MapsComposeExperimentalApi::class)
@Composable
fun TourMapScreen(
    tripId: Long,
    onDone: () -> Unit,
    onSettings: () -> Unit,
    onSendFreeTextMessage: (String) -> Unit,
    onQueueRoutePreviewBlock: (String) -> Unit,
    onEditPlace: (PlaceEntity) -> Unit,
    viewModel: TourMapViewModel = hiltViewModel(),
    basemap: MapBasemapPrefsViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val stops by viewModel.stops.collectAsStateWithLifecycle()
    val pois by viewModel.pois.collectAsStateWithLifecycle()
    val addressesState = viewModel.addresses.collectAsStateWithLifecycle()
    val addresses = addressesState.value
    val tripTitleState = viewModel.tripTitle.collectAsStateWithLifecycle()
    val tripStartDate by viewModel.tripStartDate.collectAsStateWithLifecycle()
    val selectedDay by viewModel.selectedDay.collectAsStateWithLifecycle()
    val dayCount by viewModel.dayChipCount.collectAsStateWithLifecycle()
    val showPins by viewModel.showPins.collectAsStateWithLifecycle()
    val travelMode by viewModel.travelMode.collectAsStateWithLifecycle()
    val route by viewModel.route.collectAsStateWithLifecycle()
    val routeHint by viewModel.routeUnavailableHint.collectAsStateWithLifecycle()
    val highlightLeg by viewModel.highlightLegIndex.collectAsStateWithLifecycle()
    val focusLatLng by viewModel.focusLatLng.collectAsStateWithLifecycle()
    val focusNonce by viewModel.routeFocusNonce.collectAsStateWithLifecycle()
    val selection by viewModel.selection.collectAsStateWithLifecycle()
    val modeSheetOpen by viewModel.modeSheetOpen.collectAsStateWithLifecycle()
    val modeQuotes by viewModel.modeQuotes.collectAsStateWithLifecycle()
    val modeQuotesLoading by viewModel.modeQuotesLoading.collectAsStateWithLifecycle()
    val peerPins by viewModel.peerPins.collectAsStateWithLifecycle()
    val sharePromptOpen by viewModel.locationSharePromptOpen.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val brandMapStyle by basemap.brandMapStyle.collectAsStateWithLifecycle()
    val showGooglePlaces by basemap.showGooglePlaces.collectAsStateWithLifecycle()
    val showMyLocation by basemap.showMyLocationOnMap.collectAsStateWithLifecycle()

    val camera = rememberCameraPositionState()
    var googleMap by remember { mutableStateOf<GoogleMap?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var navChoice by remember { mutableStateOf<List<GoogleMapsDirLinks.NavigationApp>?>(null) }
    val openingHours = remember { mutableStateOf<String?>(null) }
    val predownloadBusy = remember { mutableStateOf(false) }
    val locateNonce = remember { mutableStateOf(0) }
    val googleCamera = remember { mutableStateOf<CameraPositionState?>(camera) }
    val onQueue by rememberUpdatedState(onQueueRoutePreviewBlock)

    LaunchedEffect(tripId) {
        // A fetched travel-time block is handed to the guide for its next turn.
        viewModel.setPrefetchCallback { onQueue(it) }
        viewModel.load(tripId)
    }
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    val visibleStops = stops.filter { selectedDay == 0 || TourMapViewModel.itineraryDay(it, tripStartDate) == selectedDay }
    fun PlaceEntity.latLng(): LatLng? {
        val lat = pinLat(addresses) ?: return null
        val lng = pinLng(addresses) ?: return null
        return LatLng(lat, lng)
    }
    val stopPoints = visibleStops.mapNotNull { it.latLng() }

    // A focus point (a selected place or the next stop) or a highlighted leg moves the camera.
    LaunchedEffect(focusNonce) {
        val target = focusLatLng?.let { LatLng(it.first, it.second) }
        val leg = highlightLeg?.let { route?.legs?.getOrNull(it) }?.polyline?.let(::decodePolyline)
        runCatching {
            when {
                target != null -> camera.animate(CameraUpdateFactory.newLatLngZoom(target, 15f))
                !leg.isNullOrEmpty() -> camera.animate(CameraUpdateFactory.newLatLngBounds(boundsOf(leg), 80))
            }
        }
    }
    // Each day (and the first load) is framed as a whole.
    LaunchedEffect(selectedDay, stopPoints.size) {
        if (stopPoints.isNotEmpty()) runCatching { camera.animate(CameraUpdateFactory.newLatLngBounds(boundsOf(stopPoints), 80)) }
    }
    LaunchedEffect(locateNonce.value) {
        LocateCurrentLocation(LocationServices.getFusedLocationProviderClient(context), locateNonce, googleCamera, scope, snackbar, context)()
    }
    val selectedPlace = when (val s = selection) {
        is TourMapSelection.Stop -> stops.firstOrNull { it.id == s.stopId }
        is TourMapSelection.Poi -> pois.firstOrNull { it.id == s.poiId }
        else -> null
    }
    LaunchedEffect(selectedPlace?.id) { loadOpeningHours(selectedPlace?.mapsId(addresses), viewModel, openingHours) }

    fun launchNav(app: GoogleMapsDirLinks.NavigationApp) {
        val intent = Intent(Intent.ACTION_VIEW, app.uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(Intent(intent).setPackage(app.packageName)) }
            .recoverCatching { context.startActivity(intent) }
        scope.launch { showOpenNavigationSnackbar(snackbar, context, app, viewModel) }
    }
    fun navigateTo(place: PlaceEntity) {
        val dest = NavDestination(place.name, place.pinLat(addresses), place.pinLng(addresses), place.mapsId(addresses), place.postalLine(addresses))
        if (!GoogleMapsDirLinks.canNavigate(dest.latitude, dest.longitude, dest.address, dest.placeId)) {
            scope.launch { showStopNoCoordinatesSnackbar(snackbar, context, place) }
            return
        }
        val apps = GoogleMapsDirLinks.navigationApps(
            context.resources, dest.name, dest.latitude, dest.longitude, placeId = dest.placeId, address = dest.address,
        )
        // A remembered app opens at once; otherwise the user picks one.
        viewModel.preferredNavPackage { pkg ->
            val remembered = apps.firstOrNull { it.packageName == pkg }
            if (remembered != null) launchNav(remembered) else navChoice = apps
        }
    }
    fun exportGpx() {
        if (visibleStops.isEmpty()) {
            scope.launch { snackbar.showSnackbar(context.getString(R.string.map_snackbar_no_stops_gpx)) }
            return
        }
        val uri = exportGpxUri(context, tripId, visibleStops, tripTitleState, addressesState)
        val send = Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, context.getString(R.string.map_chooser_export_gpx)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    fun predownload() {
        val map = googleMap
        predownloadBusy.value = true
        scope.launch {
            when {
                stopPoints.isEmpty() -> { predownloadBusy.value = false; PredownloadNoStopsSnackbar(snackbar, context).show() }
                map == null -> { predownloadBusy.value = false; PredownloadFailedSnackbar(snackbar, context).show() }
                else -> PredownloadTourTiles(snackbar, context, viewModel, stopPoints, map, predownloadBusy).run()
            }
        }
    }
    val overflow = listOf(
        MapOverflowItem(stringResource(R.string.settings_debug_geocode_stops), R.drawable.ic_pin) { viewModel.geocode() },
        MapOverflowItem(stringResource(R.string.settings_debug_rebuild_schedule), R.drawable.ic_route) { viewModel.rebuildSchedule() },
        MapOverflowItem(stringResource(R.string.map_stat_with_traffic), R.drawable.ic_traffic) { viewModel.prefetchRoutePreview(traffic = true) },
        MapOverflowItem(stringResource(R.string.map_export_gpx), R.drawable.ic_download) { exportGpx() },
        MapOverflowItem(stringResource(R.string.map_predownload_title), R.drawable.ic_download) { if (!predownloadBusy.value) predownload() },
        MapOverflowItem(stringResource(if (showPins) R.string.map_cd_hide_places else R.string.map_cd_show_places), R.drawable.ic_pin) { viewModel.setShowPins(!showPins) },
        MapOverflowItem(stringResource(if (brandMapStyle) R.string.map_cd_style_google else R.string.map_cd_style_brand), R.drawable.ic_map) { basemap.setBrandMapStyle(!brandMapStyle) },
        MapOverflowItem(stringResource(R.string.map_cd_my_location_toggle), R.drawable.ic_my_location) { basemap.setShowMyLocationOnMap(!showMyLocation) },
    )

    if (sharePromptOpen) {
        AaDialog(
            title = stringResource(R.string.map_dialog_share_location_title),
            body = stringResource(R.string.map_dialog_share_location_body),
            onDismiss = dismissLocationSharePromptAction(viewModel),
            actions = {
                AaDialogSecondary(stringResource(R.string.map_dialog_not_now), dismissLocationSharePromptAction(viewModel))
                AaDialogPrimary(stringResource(R.string.map_dialog_share), viewModel::acceptLocationSharePrompt)
            },
        )
    }
    navChoice?.let { apps ->
        AaSheet(title = stringResource(R.string.map_nav_sheet_title), onDismiss = { navChoice = null }, content = {
            apps.forEach { app ->
                TextButton(onClick = {
                    navChoice = null
                    viewModel.setPreferredNavPackage(app.packageName)
                    launchNav(app)
                }, modifier = Modifier.fillMaxWidth()) { Text(app.label, color = BrandColors.navy) }
            }
        })
    }
    if (modeSheetOpen) {
        AaSheet(title = stringResource(R.string.map_travel_mode_title), onDismiss = viewModel::closeModeSheet, content = {
            if (modeQuotesLoading) ThreeDotPulse()
            modeQuotes.forEach { q ->
                TextButton(onClick = { viewModel.selectMode(q.mode) }, enabled = q.available, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        if (q.available) "${q.label} · ${(q.durationSeconds / 60).toInt()} min · ${"%.1f".format(q.distanceMeters / 1000.0)} km"
                        else "${q.label} · ${stringResource(R.string.map_mode_unavailable)}",
                        color = if (q.mode == travelMode) BrandColors.goldInk else BrandColors.navy,
                    )
                }
            }
        })
    }

    Scaffold(
        topBar = {
            AppChromeTopBar(
                title = tripTitleState.value.ifBlank { stringResource(R.string.map_title) },
                navigationIcon = { IconButton(onClick = onDone, content = ComposableSingletonsTourMapScreen.lambda1483820836) },
                actions = {
                    IconButton(onClick = {
                        context.startActivity(
                            Intent.createChooser(viewModel.shareIntent(), context.getString(R.string.map_chooser_share_itinerary))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }, content = ComposableSingletonsTourMapScreen.lambda91432553)
                    IconButton(onClick = onSettings, content = ComposableSingletonsTourMapScreen.lambda670575282)
                    Box {
                        IconButton(onClick = { menuOpen = true }, content = ComposableSingletonsTourMapScreen.lambda935799581)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            overflow.forEach { item ->
                                DropdownMenuItem(
                                    text = { Text(item.label, color = if (item.destructive) BrandColors.errorInk else BrandColors.navy) },
                                    leadingIcon = { Icon(painterResource(item.iconRes), contentDescription = null, tint = BrandColors.goldDeep) },
                                    onClick = { menuOpen = false; item.onClick() },
                                )
                            }
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = BrandColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.fillMaxWidth().weight(1f)) {
                if (mapsApiKeyMissing(context)) {
                    ComposableSingletonsTourMapScreen.lambda1283865404()
                } else {
                    val style = remember(brandMapStyle, showGooglePlaces) { tourMapStyleOptions(context, brandMapStyle, showGooglePlaces) }
                    val locationHeld = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    GoogleMap(
                        modifier = Modifier.fillMaxSize(),
                        cameraPositionState = camera,
                        properties = MapProperties(isMyLocationEnabled = showMyLocation && locationHeld),
                        uiSettings = MapUiSettings(zoomControlsEnabled = false, myLocationButtonEnabled = false),
                        onMapClick = { viewModel.clearSelection() },
                    ) {
                        MapEffect(style) { map ->
                            if (style != null) GoogleTourMapReady({ googleMap = it }, style, density, 0f)(map) else googleMap = map
                        }
                        val legs = route?.legs.orEmpty()
                        legs.forEachIndexed { index, leg ->
                            val points = leg.polyline?.let(::decodePolyline).orEmpty()
                            if (points.size >= 2) {
                                Polyline(
                                    points = points,
                                    color = if (index == highlightLeg) BrandColors.goldDeep else BrandColors.navy,
                                    width = if (index == highlightLeg) 14f else 9f,
                                    clickable = true,
                                    onClick = { viewModel.selectRoute(index) },
                                )
                            }
                        }
                        visibleStops.forEachIndexed { index, stop ->
                            val position = stop.latLng() ?: return@forEachIndexed
                            key(stop.id) {
                                Marker(
                                    state = rememberUpdatedMarkerState(position),
                                    title = "${index + 1}. ${stop.name}",
                                    zIndex = if (stop.isCurrentLodging || stop.status == "CURRENT") 2f else 1f,
                                    icon = BitmapDescriptorFactory.defaultMarker(if (stop.status == "CURRENT") BitmapDescriptorFactory.HUE_ORANGE else BitmapDescriptorFactory.HUE_AZURE),
                                    onClick = { viewModel.selectStop(stop.id); false },
                                )
                            }
                        }
                        if (showPins) {
                            pois.forEach { poi ->
                                val position = poi.latLng() ?: return@forEach
                                key("poi", poi.id) {
                                    Marker(
                                        state = rememberUpdatedMarkerState(position),
                                        title = poi.name,
                                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW),
                                        onClick = { viewModel.selectPoi(poi.id); false },
                                    )
                                }
                            }
                        }
                        peerPins.values.forEach { peer ->
                            key("peer", peer.userId) {
                                Marker(
                                    state = rememberUpdatedMarkerState(LatLng(peer.latitude, peer.longitude)),
                                    title = peer.displayName,
                                    icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN),
                                )
                            }
                        }
                    }
                    Column(Modifier.align(Alignment.TopEnd).padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SmallFloatingActionButton(onClick = { scope.launch { runCatching { ZoomInCamera(camera).zoom() } } }, containerColor = BrandColors.cream) {
                            Icon(painterResource(R.drawable.ic_plus), contentDescription = null, tint = BrandColors.navy)
                        }
                        SmallFloatingActionButton(onClick = { scope.launch { runCatching { ZoomOutCamera(camera).zoom() } } }, containerColor = BrandColors.cream) {
                            Icon(painterResource(R.drawable.ic_minus), contentDescription = null, tint = BrandColors.navy)
                        }
                        SmallFloatingActionButton(onClick = {
                            if (locationHeld) locateNonce.value += 1 else scope.launch { showLocationPermissionSnackbar(snackbar, context) }
                        }, containerColor = BrandColors.cream) {
                            Icon(painterResource(R.drawable.ic_my_location), contentDescription = stringResource(R.string.map_cd_my_location), tint = BrandColors.navy)
                        }
                    }
                }
                if (busy || predownloadBusy.value) ThreeDotPulse(Modifier.align(Alignment.TopCenter).padding(12.dp))
            }
            // The panel: day and stop steppers, travel mode, then the selected place or the lists.
            Column(Modifier.fillMaxWidth().heightIn(max = 340.dp).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { viewModel.stepDay(-1) }) { Icon(painterResource(R.drawable.ic_chev_left), stringResource(R.string.map_cd_previous_day), tint = BrandColors.navy) }
                    Text(
                        if (selectedDay == 0) stringResource(R.string.map_all_days) else stringResource(R.string.map_day_of_total, selectedDay, dayCount),
                        color = BrandColors.navy,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    IconButton(onClick = { viewModel.stepDay(1) }) { Icon(painterResource(R.drawable.ic_chev), stringResource(R.string.map_cd_next_day), tint = BrandColors.navy) }
                    TextButton(onClick = { viewModel.setSelectedDay(0) }) { Text(stringResource(R.string.map_cd_all_days), color = BrandColors.goldInk) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { viewModel.stepStop(-1) }) { Icon(painterResource(R.drawable.ic_chev_left), stringResource(R.string.map_cd_previous_stop), tint = BrandColors.navy) }
                    TextButton(onClick = { viewModel.routeToNext() }) { Text(stringResource(R.string.map_next_stop_heading), color = BrandColors.navy) }
                    IconButton(onClick = { viewModel.stepStop(1) }) { Icon(painterResource(R.drawable.ic_chev), stringResource(R.string.map_cd_next_stop), tint = BrandColors.navy) }
                    TextButton(onClick = { OpenModeSheetFunction(viewModel)() }) {
                        Text(stringResource(R.string.map_travel_mode_title) + ": " + travelMode, color = BrandColors.goldInk)
                    }
                }
                routeHint?.let { Text(it, color = BrandColors.mutedText, style = MaterialTheme.typography.bodySmall) }
                route?.summary?.let { s ->
                    Text(
                        "${stringResource(R.string.map_route_label)}: ${"%.1f".format(s.distanceMeters / 1000.0)} km · ${(s.durationSeconds / 60).toInt()} min",
                        color = BrandColors.mutedText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                val place = selectedPlace
                if (place != null) {
                    SelectedPlaceCard(
                        place = place,
                        isStop = selection is TourMapSelection.Stop,
                        address = place.postalLine(addresses),
                        openingHours = openingHours.value,
                        onNavigate = { navigateTo(place) },
                        onSetCurrent = { viewModel.setCurrentStop(place.id) },
                        onAskGuide = { onSendFreeTextMessage(context.getString(R.string.map_poi_ask_guide, place.name)) },
                        onEdit = { onEditPlace(place) },
                        onRemove = { viewModel.deletePoi(place.id) },
                        onClose = { viewModel.clearSelection() },
                    )
                } else {
                    PlaceList(stringResource(R.string.map_section_stops), visibleStops, addresses = { it.postalLine(addresses) }, onClick = { viewModel.selectStop(it.id) })
                    if (showPins && pois.isNotEmpty()) {
                        PlaceList(stringResource(R.string.map_section_poi), pois, addresses = { it.postalLine(addresses) }, onClick = { viewModel.selectPoi(it.id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun PlaceList(title: String, places: List<PlaceEntity>, addresses: (PlaceEntity) -> String?, onClick: (PlaceEntity) -> Unit) {
    BrandSectionRule(title, modifier = Modifier.padding(vertical = 8.dp))
    BrandPlaceListCard {
        places.forEachIndexed { index, place ->
            if (index > 0) HorizontalDivider(color = BrandColors.hairline)
            BrandPlaceListRow(
                name = place.name,
                subtitle = addresses(place).orEmpty(),
                distance = stopStatusLabel(place),
                selected = false,
                contentDescription = place.name,
                onClick = { onClick(place) },
            )
        }
    }
}

@Composable
private fun SelectedPlaceCard(
    place: PlaceEntity,
    isStop: Boolean,
    address: String?,
    openingHours: String?,
    onNavigate: () -> Unit,
    onSetCurrent: () -> Unit,
    onAskGuide: () -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    BrandCard(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(place.name, color = BrandColors.navy, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = onClose) { Text(stringResource(R.string.map_selection_back), color = BrandColors.goldInk) }
            }
            if (isStop) Text(stopStatusLabel(place), color = BrandColors.goldInk, style = MaterialTheme.typography.labelMedium)
            address?.let { Text(it, color = BrandColors.mutedText, style = MaterialTheme.typography.bodySmall) }
            openingHours?.let { Text(stringResource(R.string.map_opening_times_today, it), color = BrandColors.mutedText, style = MaterialTheme.typography.bodySmall) }
            Row {
                TextButton(onClick = onNavigate) { Text(stringResource(R.string.map_menu_navigate), color = BrandColors.navy) }
                if (isStop && place.status != "CURRENT") TextButton(onClick = onSetCurrent) { Text(stringResource(R.string.map_menu_set_current), color = BrandColors.navy) }
                TextButton(onClick = onAskGuide) { Text(stringResource(R.string.map_menu_ask_guide), color = BrandColors.navy) }
            }
            Row {
                TextButton(onClick = onEdit) { Text(stringResource(R.string.map_menu_edit_details), color = BrandColors.navy) }
                if (!isStop) TextButton(onClick = onRemove) { Text(stringResource(R.string.map_menu_remove), color = BrandColors.errorInk) }
            }
        }
    }
}

@Composable
private fun stopStatusLabel(place: PlaceEntity): String = stringResource(
    when (place.status?.uppercase()) {
        "CURRENT" -> R.string.map_stop_current
        "VISITED" -> R.string.map_stop_visited
        "SKIPPED" -> R.string.map_stop_skipped
        else -> R.string.map_stop_planned
    },
)

/** Without a Maps API key in the manifest the SDK cannot draw, so a notice stands in for the map. */
private fun mapsApiKeyMissing(context: Context): Boolean = runCatching {
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("com.google.android.geo.API_KEY").isNullOrBlank()
}.getOrDefault(true)

private fun boundsOf(points: List<LatLng>): LatLngBounds =
    LatLngBounds.builder().apply { points.forEach { include(it) } }.build()

/** Decodes a Google encoded polyline (5-digit precision) into its points. */
internal fun decodePolyline(encoded: String): List<LatLng> {
    val points = ArrayList<LatLng>()
    var index = 0
    var lat = 0
    var lng = 0
    while (index < encoded.length) {
        for (axis in 0..1) {
            var shift = 0
            var result = 0
            var b: Int
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20 && index < encoded.length)
            val delta = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            if (axis == 0) lat += delta else lng += delta
        }
        points.add(LatLng(lat / 1e5, lng / 1e5))
    }
    return points
}
