package com.lanvotia.anyaudioguide.data.repository

import androidx.room.withTransaction
import com.lanvotia.anyaudioguide.data.local.AppDatabase
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.domain.model.addressKey
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs

@Singleton
class TripRepository @Inject constructor(
    private val database: AppDatabase,
    private val placeDao: PlaceDao,
    private val tripAddressDao: TripAddressDao
) {
    /**
     * Associazione esplicita luogo→indirizzo. Aggiorna l'indirizzo già collegato al luogo, oppure
     * trova o crea la riga indirizzo per il testo, e valorizza `addressId` del luogo con
     * `serverAddressId` oppure `id`.
     */
    suspend fun setPlaceAddress(
        tripId: Long,
        placeId: Long,
        addressLine: String,
        latitude: Double,
        longitude: Double,
        mapsPlaceId: String?
    ): Boolean {
        val line = addressLine.trim()
        // Blank text is refused before any database access.
        if (line.isEmpty()) return false
        // Every read and write below runs in one transaction, so the address row and the place's
        // addressId are committed together.
        return database.withTransaction {
            // A placeId that is not in this trip returns false and writes nothing.
            val place = placeDao.getByTripId(tripId).firstOrNull { it.id == placeId } ?: return@withTransaction false
            val addresses = tripAddressDao.getByTripId(tripId)
            // The place's current link is looked up by serverAddressId only.
            val linked = place.addressId?.let { aid ->
                addresses.find { it.serverAddressId == aid }
            }
            // Comparing by addressKey reuses a row whose text normalizes to the same key instead
            // of inserting a duplicate.
            val sameText = addresses.find { addressKey(it.address) == addressKey(line) }
            // A blank mapsPlaceId is stored as null.
            val mapsId = mapsPlaceId?.trim()?.takeIf { it.isNotEmpty() }
            val addressSurrogateKey: Long
            when {
                // An address already linked to the place wins over a text match: its text is
                // rewritten, while stored coordinates and mapsPlaceId are kept and the new values
                // only fill nulls.
                linked != null -> {
                    tripAddressDao.update(
                        linked.copy(
                            address = line,
                            latitude = linked.latitude ?: latitude,
                            longitude = linked.longitude ?: longitude,
                            mapsPlaceId = linked.mapsPlaceId ?: mapsId
                        )
                    )
                    // serverAddressId is preferred, with the row id used when it is null.
                    addressSurrogateKey = linked.serverAddressId ?: linked.id
                }
                sameText != null -> {
                    tripAddressDao.update(
                        sameText.copy(
                            latitude = sameText.latitude ?: latitude,
                            longitude = sameText.longitude ?: longitude,
                            mapsPlaceId = sameText.mapsPlaceId ?: mapsId
                        )
                    )
                    addressSurrogateKey = sameText.serverAddressId ?: sameText.id
                }
                else -> {
                    // Chiave temporanea positiva e diversa da zero
                    val nid = abs(UUID.randomUUID().mostSignificantBits).let { if (it == 0L) 1L else it }
                    tripAddressDao.insertAll(
                        listOf(
                            TripAddressEntity(
                                tripId = tripId,
                                serverAddressId = nid,
                                address = line,
                                latitude = latitude,
                                longitude = longitude,
                                mapsPlaceId = mapsId
                            )
                        )
                    )
                    addressSurrogateKey = nid
                }
            }
            placeDao.update(place.copy(addressId = addressSurrogateKey))
            applyAddressToSameStayPlaces(tripId, place.id, place.name, addressSurrogateKey)
            true
        }
    }

    /**
     * Collega il luogo a un indirizzo del viaggio già presente per [addressKey] (`serverAddressId` o `id`),
     * senza modificarne testo o coordinate. Restituisce false se l'indirizzo non ha testo.
     */
    suspend fun attachPlaceAddress(tripId: Long, placeId: Long, addressKey: Long): Boolean =
        database.withTransaction {
            val place = placeDao.getByTripId(tripId).firstOrNull { it.id == placeId }
                ?: return@withTransaction false
            val addr = tripAddressDao.getByTripId(tripId).find {
                // Either column may match, so both forms of key that may be stored in addressId
                // resolve here.
                it.serverAddressId == addressKey || it.id == addressKey
            } ?: return@withTransaction false
            val line = addr.address?.trim().orEmpty()
            // Rows with null or blank text are refused and the place stays unchanged.
            if (line.isEmpty()) return@withTransaction false
            val sk = addr.serverAddressId ?: addr.id
            placeDao.update(place.copy(addressId = sk))
            applyAddressToSameStayPlaces(tripId, place.id, place.name, sk)
            true
        }

}
