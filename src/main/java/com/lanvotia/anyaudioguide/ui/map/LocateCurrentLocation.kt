/*
 * Moves the map camera to the device's last known location, or shows a snackbar when no location
 * can be had. invoke reads the shared nonce and camera state and asks the fused provider for the
 * last location. It hands the result to companion helpers, which launch coroutines in the given
 * scope for the suspending snackbar and camera calls.
 */
package com.lanvotia.anyaudioguide.ui.map

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.launch

internal class LocateCurrentLocation(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val locateRequestNonce: MutableState<Int>,
    private val googleCamera: MutableState<com.google.maps.android.compose.CameraPositionState?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val context: Context,
) {
    @SuppressLint("MissingPermission")
    operator fun invoke() {
        // Nothing happens while the nonce is 0 or before a camera state has been stored; the
        // camera is read once here and reused in the callback.
        if (locateRequestNonce.value == 0) return
        val camera = googleCamera.value ?: return
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                handleLocation(scope, snackbar, context, camera, location)
            }
            .addOnFailureListener { e ->
                handleLocationFailure(scope, snackbar, context, e)
            }
    }

    private companion object {
        private fun handleLocation(
            scope: kotlinx.coroutines.CoroutineScope,
            snackbar: SnackbarHostState,
            context: Context,
            camera: com.google.maps.android.compose.CameraPositionState,
            location: android.location.Location?,
        ) {
            // A successful task can still carry a null location, which gets the same unavailable
            // message as a failed task.
            if (location == null) {
                scope.launch {
                    snackbar.showSnackbar(context.getString(R.string.map_snackbar_location_unavailable))
                }
            } else {
                // camera.animate suspends, so both branches launch in the scope rather than
                // running directly in the listener.
                scope.launch {
                    camera.animate(
                        CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 16f)
                    )
                }
            }
        }

        private fun handleLocationFailure(
            scope: kotlinx.coroutines.CoroutineScope,
            snackbar: SnackbarHostState,
            context: Context,
            e: Exception,
        ) {
            scope.launch {
                snackbar.showSnackbar(context.getString(R.string.map_snackbar_location_unavailable))
            }
        }
    }
}
