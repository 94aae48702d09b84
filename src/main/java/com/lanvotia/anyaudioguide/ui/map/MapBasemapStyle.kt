package com.lanvotia.anyaudioguide.ui.map

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.google.android.gms.maps.model.MapStyleOptions

/**
 * Picks the GoogleMap basemap style:
 * - brand + Google Places → map_style_anyaudio_places
 * - brand without Google Places → map_style_anyaudio
 * - non-brand with Google Places → null (the default basemap)
 * - non-brand without Google Places → map_style_google_no_places
 */
internal fun tourMapStyleOptions(
	context: Context,
	brandMapStyle: Boolean,
	showGooglePlaces: Boolean,
): MapStyleOptions? = when {
	// Order matters. The combined case must come first, or brand alone would match and the places
	// style would never load.
	brandMapStyle && showGooglePlaces ->
		MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_anyaudio_places)
	brandMapStyle -> MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_anyaudio)
	// Null keeps the default basemap with no custom style.
	showGooglePlaces -> null
	else -> MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_google_no_places)
}
