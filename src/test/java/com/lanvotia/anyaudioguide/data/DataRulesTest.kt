/*
 * Calls the data layer's pure rules with hand-made inputs and checks their results under
 * Robolectric. Covered are invite-code parsing, join-failure mapping, plan-to-product mapping,
 * update ranking, map-link splitting and place-link offsets. Most tests share no state and can run
 * in any order. The map-link and snooze checks read the test application's resources. The checksum
 * test uses the local HTTP server from AppRunner: it switches the server into a wrong-digest mode
 * by POSTing a flag object, and a finally block always posts an empty object so later tests get
 * normal manifests.
 */
package com.lanvotia.anyaudioguide.data

import android.app.Application
import android.net.Uri
import com.google.android.play.core.install.model.AppUpdateType
import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.AppRunner
import com.lanvotia.anyaudioguide.data.billing.ExplorerPlan
import com.lanvotia.anyaudioguide.data.billing.PlayCatalog
import com.lanvotia.anyaudioguide.data.billing.PlayOfferPick
import com.lanvotia.anyaudioguide.data.invite.JoinFailure
import com.lanvotia.anyaudioguide.data.invite.JoinInviteDeepLink
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.update.AppUpdateDownloader
import com.lanvotia.anyaudioguide.data.update.AppUpdateManifest
import com.lanvotia.anyaudioguide.data.update.AppUpdateStore
import com.lanvotia.anyaudioguide.data.update.PlayUpdateTypePicker
import com.lanvotia.anyaudioguide.data.update.SemVer
import com.lanvotia.anyaudioguide.data.update.UpdateClassifier
import com.lanvotia.anyaudioguide.data.update.UpdateSeverity
import com.lanvotia.anyaudioguide.di.AppModule
import com.lanvotia.anyaudioguide.di.NetworkModule
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog
import com.lanvotia.anyaudioguide.map.GoogleMapsDirLinks
import com.lanvotia.anyaudioguide.ui.common.PlaceMentionUi
import com.lanvotia.anyaudioguide.ui.common.buildPlaceMentionAnnotatedString
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Invite codes from links and typed input, join failures, plans and store products, the update check's verdicts and checksum, day map links, and place links in the guide's text. */
@RunWith(RobolectricTestRunner::class)
// A plain Application: these tests read rules, not the app's start.
@Config(application = Application::class)
class DataRulesTest {
    /**
     * Wraps the static parser so each case below is one string; null means the link was rejected.
     */
    private fun code(uri: String): String? = JoinInviteDeepLink.extractCode(Uri.parse(uri))

    @Test
    fun inviteLinksYieldWellFormedCodesOnlyFromTheAppOrTheInviteSite() {
        // The app scheme with host "join" gives the code upper-cased with its hyphen kept.
        assertEquals("ABCD-1234", code("anyaudioguide://join/abcd-1234"))
        // An empty host with "join" as the first path segment is accepted too.
        assertEquals("ABCD1234", code("anyaudioguide:///join/ABCD1234"))
        assertEquals("ABCD1234", code("https://www.tourlink.example/Join/abcd1234/"))
        // A "code" query parameter is used even though the path is not a join path.
        assertEquals("QWERTY", code("https://tourlink.example/t/XXXXXX?code=qwerty"))
        assertNull(code("https://tourlink.example/tour/ABCD1234"))
        assertNull(code("https://elsewhere.example/join/ABCD1234"))
        assertNull(code("anyaudioguide://other/ABCD1234"))
        // A three-character code is refused, while the six-character one above passes.
        assertNull(code("anyaudioguide://join/AB1"))
        assertNull(JoinInviteDeepLink.extractCode(null))
        // Typed codes are cleaned; a link without a code keeps the pending one until consumed.
        val link = JoinInviteDeepLink()
        // Typed input is trimmed and upper-cased before it is held as pending.
        link.offer("  abc-def ")
        // A rejected link leaves the pending code in place rather than clearing it.
        link.offerFromUri(Uri.parse("https://elsewhere.example/join/ZZZZ"))
        // Blank typed input also leaves the pending code alone.
        link.offer("   ")
        assertEquals("ABC-DEF", link.consume())
        // consume hands the code out once; a second call finds nothing pending.
        assertNull(link.consume())
    }

    @Test
    fun joinFailuresComeFromTheInputOrTheServersWording() {
        // Whitespace and newlines alone count as blank.
        assertEquals(JoinFailure.Blank, JoinFailure.clientCheck(" \n"))
        // Thirteen letters with hyphens pass, while the twelve letters on the next line give
        // WrongLength.
        assertNull(JoinFailure.clientCheck("abcd-efgh-ijklm"))
        assertEquals(JoinFailure.WrongLength, JoinFailure.clientCheck("ABCDEFGHIJKL"))
        // This message carries both expiry and exclusion wording, and Banned wins over
        // InvalidInvite.
        assertEquals(JoinFailure.Banned, JoinFailure.fromApiError("Einladung abgelaufen; Du bist von dieser Tour ausgeschlossen"))
        assertEquals(JoinFailure.Full, JoinFailure.fromApiError("El tour está completo (máx. 5 invitados)"))
        assertEquals(JoinFailure.InvalidInvite, JoinFailure.fromApiError("invite expired"))
        // A missing server message falls through to Other.
        assertEquals(JoinFailure.Other, JoinFailure.fromApiError(null))
    }

    @Test
    fun plansGateHostingAndMapToStoreProductsAndOffers() {
        // Plan names are trimmed and matched regardless of case.
        assertTrue(ExplorerPlan.canHostBroadcast(" elite ") && ExplorerPlan.canHostBroadcast("Premium"))
        assertFalse(ExplorerPlan.canHostBroadcast("gold"))
        assertEquals("elite_yearly", PlayCatalog.subscriptionProductId("elite", yearly = true))
        assertEquals("premium_monthly", PlayCatalog.subscriptionProductId("PREMIUM", yearly = false))
        // A plan without a store product gives null instead of an id.
        assertNull(PlayCatalog.subscriptionProductId("FREE", yearly = true))
        // The trailing number of a pack id is its unit count; an id that is not a pack gives 0.
        assertEquals(listOf(7, 0), listOf("aether_pack_7", "premium_monthly").map(PlayCatalog::packUnits))
        // The base offer is the one without an offer id; its last priced phase is the recurring price.
        val trial = PlayOfferPick("trial", "t1", listOf("Free", "€6.99"))
        val base = PlayOfferPick("", "t2", listOf("", "€6.99", "€7.49", " "))
        // The offer with an empty offer id is taken over a trial offer.
        assertEquals(base, PlayCatalog.pickBaseOffer(listOf(trial, base)))
        // When no offer lacks an id, the only offer is used.
        assertEquals(trial, PlayCatalog.pickBaseOffer(listOf(trial)))
        // Phases whose price is blank or whitespace are skipped, so the last priced phase,
        // "€7.49", is returned.
        assertEquals("€7.49", PlayCatalog.recurringFormattedPrice(base.phasePrices))
        // A whitespace-only store price falls back to the supplied default.
        assertEquals("€1", PlayCatalog.displayPrice(mapOf("x" to " "), "x", "€1"))
    }

    @Test
    fun publishedBuildsAreRankedAgainstTheInstalledOne() {
        // The installed build is 3.0 with 2820 in the patch slot, and 2820 is also passed as its
        // version code.
        val installed = SemVer(3, 0, 2820)
        fun severity(published: SemVer, minCode: Int = 0) =
            UpdateClassifier.classify(installed, 2820, published, minCode)
        // The site's manifest, read with the app's Json: unknown keys skipped, no minimum means 0.
        val manifest = AppModule.provideJson().decodeFromString(
            AppUpdateManifest.serializer(),
            """{"major":3,"minor":1,"patch":0,"version_code":2900,"version_name":"3.1.0",
               "apk_url":"https://x/a.apk","sha256":"ab","size_bytes":5,"notes":"new"}""",
        )
        // The JSON has no minimum-version key, so the field takes its default of 0.
        assertEquals(0, manifest.minSupportedVersionCode)
        assertEquals(UpdateSeverity.NagMinor, severity(manifest.published))
        // A newer major version also ranks as NagMinor, not as Blocking.
        assertEquals(UpdateSeverity.NagMinor, severity(SemVer(4, 0, 0)))
        // Only the patch slot is higher (2821 > 2820), so the update is optional.
        assertEquals(UpdateSeverity.OptionalPatch, severity(SemVer(3, 0, 2821)))
        // An older published build gives None.
        assertEquals(UpdateSeverity.None, severity(SemVer(2, 9, 9999)))
        // The published build equals the installed one, but a minimum code above 2820 makes it
        // Blocking.
        assertEquals(UpdateSeverity.Blocking, severity(installed, minCode = 2821))
        assertTrue(UpdateClassifier.shouldPrefetch(UpdateSeverity.Blocking))
        assertTrue(UpdateClassifier.shouldPrefetch(UpdateSeverity.NagMinor))
        // Optional patches are not downloaded ahead of time.
        assertFalse(UpdateClassifier.shouldPrefetch(UpdateSeverity.OptionalPatch))
        // Play's flow: immediate only for high priority where allowed, else flexible first.
        assertEquals(AppUpdateType.IMMEDIATE, PlayUpdateTypePicker.pick(4, true, true))
        // Priority 3 with both flags true falls to FLEXIBLE.
        assertEquals(AppUpdateType.FLEXIBLE, PlayUpdateTypePicker.pick(3, true, true))
        // Priority 1 still gets IMMEDIATE when only the first flag is true.
        assertEquals(AppUpdateType.IMMEDIATE, PlayUpdateTypePicker.pick(1, true, false))
        // With neither flag true there is no flow, even at priority 5.
        assertNull(PlayUpdateTypePicker.pick(5, false, false))
        // "Later" on a minor update holds it back for days in a release build.
        assertEquals(AppUpdateStore.MINOR_SNOOZE_PROD_MS, AppUpdateStore(RuntimeEnvironment.getApplication()).minorSnoozeDurationMs())
    }

    @Test
    fun longDaysSplitIntoMapLinksThatShareTheirEndStops() {
        // Twelve stops named S1 to S12, each 0.01 degrees further north.
        val stops = (1..12).map { GoogleMapsDirLinks.NamedPoint("S$it", 41.0 + it / 100.0, 12.0) }
        val links = GoogleMapsDirLinks.buildDayLinks(RuntimeEnvironment.getApplication().resources, stops, "walking")
        // The first link carries eleven stops, and the second starts again at S11 so the two parts
        // meet at a shared stop.
        assertEquals(listOf((1..11).map { "S$it" }, listOf("S11", "S12")), links.map { it.pointNames })
        // The part label comes from the app's string resources.
        assertEquals("Part 2 of 2", links[1].partLabel)
    }

    @Test
    fun placeNamesAreLinkedWhereTheyStandInTheGuidesText() {
        // Lower-casing "İ" gives two characters; the link must still cover the name itself.
        val text = buildPlaceMentionAnnotatedString("İzmir Clock Tower", listOf(PlaceMentionUi("Clock Tower", mapsPlaceId = "p1"))) {}
        // Exactly one link annotation must be built for the single mention.
        val link = text.getLinkAnnotations(0, text.length).single()
        // The link's offsets must point into the original text, not into the lower-cased copy.
        assertEquals("Clock Tower", text.text.substring(link.start, link.end))
    }

    @Test
    fun anApkWhoseSha256IsNotTheManifestsIsRefused() {
        // Starts the local server that the update endpoints are read from.
        AppRunner.startStandInServer()
        // POSTs a JSON flag object to the server's control path; closing the response stream
        // completes the request.
        fun standIn(flags: String) = (URI("${AppDriver.apiRoot}stand-in/update").toURL().openConnection() as HttpURLConnection)
            .apply { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(flags.toByteArray()) } }.inputStream.close()
        val app = RuntimeEnvironment.getApplication()
        val json = AppModule.provideJson()
        // The downloader is wired by hand from the same module providers the app uses, with a
        // logger backed by the on-device debug log.
        val downloader = AppUpdateDownloader(app, NetworkModule.provideHttpClient(json), json, AppLogger(OnDeviceDebugLog(app, AppSettingsRepository(app))))
        // The stand-in site states a SHA-256 that its APK does not have.
        standIn("""{"sha256_mismatch":true}""")
        try {
            val manifest = runBlocking { downloader.fetchManifest() }
            // The digest check must fail with IllegalStateException rather than return a file.
            val refused = assertThrows(IllegalStateException::class.java) { runBlocking { downloader.downloadAndVerify(manifest) { _, _ -> } } }
            // The message names the manifest's version, 3.0.2821.
            assertEquals("sha256 mismatch for 3.0.2821", refused.message)
            // Nothing is kept for the installer.
            assertEquals(0, File(app.filesDir, "updates").list()!!.size)
        } finally {
            // Resets the server's flags so later tests get a matching digest.
            standIn("{}")
        }
    }
}
