// Not named ProfileHubScreen.kt: the Compose compiler would give this file a ComposableSingletons$ProfileHubScreenKt class, which ComposableSingletonsProfileHubScreen.kt already declares.
package com.lanvotia.anyaudioguide.ui.profile

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.AaDialog
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandCard
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.components.BrandSectionRule
import com.lanvotia.anyaudioguide.ui.components.brandSwitchColors
import com.lanvotia.anyaudioguide.ui.review.findActivity
import com.lanvotia.anyaudioguide.ui.security.DisableBiometricsDialog
import com.lanvotia.anyaudioguide.ui.security.EnableBiometricsPrompt
import com.lanvotia.anyaudioguide.ui.security.PasswordConfirmSheet
import com.lanvotia.anyaudioguide.ui.security.showBiometricCryptoPrompt
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.ui.theme.jost
import com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel

private typealias HubIcons = `ComposableSingletons$ProfileHubScreenKt`

/**
 * Profile hub: who is signed in and on which plan, links to every profile screen, biometric and
 * passkey sign-in, pause (on the subscription screen), and sign-out.
 */
@Composable
fun ProfileHubScreen(
    onBack: () -> Unit,
    onOpenDetails: () -> Unit,
    onOpenPhoto: (Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSafety: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenAllowance: () -> Unit,
    onChangePassword: () -> Unit,
    onSignedOut: () -> Unit,
    viewModel: ProfileHubViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val bearerToken by viewModel.bearerToken.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val signOutBusy by viewModel.signOutBusy.collectAsStateWithLifecycle()
    val biometricEnabled by viewModel.biometricLoginEnabled.collectAsStateWithLifecycle()
    val biometricBusy by viewModel.biometricBusy.collectAsStateWithLifecycle()
    val enrollOffer by viewModel.biometricEnrollOffer.collectAsStateWithLifecycle()
    val passkeyEnrolled by viewModel.passkeyEnrolled.collectAsStateWithLifecycle()
    val passkeyBusy by viewModel.passkeyBusy.collectAsStateWithLifecycle()
    val googleLinked by viewModel.googleLinked.collectAsStateWithLifecycle()
    val activity = LocalContext.current.findActivity() as? FragmentActivity
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(message) {
        val msg = message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        viewModel.clearMessage()
    }
    LaunchedEffect(Unit) { viewModel.considerBiometricEnrollOffer() }

    // Which password prompt is open: biometric enroll, passkey enroll or passkey removal.
    var prompt by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var promptError by remember { mutableStateOf<String?>(null) }
    var confirmDisableBiometric by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    val closePrompt = {
        prompt = null
        password = ""
        promptError = null
    }
    val biometricTitle = stringResource(R.string.account_biometric_login_title)
    val biometricSubtitle = stringResource(R.string.account_biometric_login_subtitle)
    val cancelLabel = stringResource(R.string.profile_cancel)

    when (prompt) {
        "biometric" -> EnableBiometricsPrompt(
            password = password,
            passwordVisible = passwordVisible,
            error = promptError,
            busy = biometricBusy,
            onPasswordChange = { password = it; promptError = null },
            onToggleReveal = { passwordVisible = !passwordVisible },
            onForgotPassword = onChangePassword,
            onDismiss = closePrompt,
            onEnable = {
                val typed = password
                viewModel.beginBiometricEnroll(
                    typed,
                    onCipherReady = { cipher ->
                        closePrompt()
                        if (activity != null) {
                            showBiometricCryptoPrompt(activity, cipher, biometricTitle, biometricSubtitle, cancelLabel, {
                                viewModel.completeBiometricEnroll(it, typed)
                            })
                        }
                    },
                    onError = { promptError = it },
                )
            },
        )
        "passkey_enroll", "passkey_remove" -> {
            val enroll = prompt == "passkey_enroll"
            PasswordConfirmSheet(
                title = stringResource(R.string.account_passkey_password_title),
                body = stringResource(
                    if (enroll) R.string.account_passkey_password_body_enroll else R.string.account_passkey_password_body_disable,
                ),
                password = password,
                passwordVisible = passwordVisible,
                error = promptError,
                busy = passkeyBusy,
                primaryLabel = stringResource(if (enroll) R.string.account_passkey_enable else R.string.account_passkey_disable),
                destructive = !enroll,
                onPasswordChange = { password = it; promptError = null },
                onToggleReveal = { passwordVisible = !passwordVisible },
                onForgotPassword = onChangePassword,
                onDismiss = closePrompt,
                onConfirm = {
                    if (enroll) {
                        activity?.let { viewModel.enrollPasskey(it, password, closePrompt) { e -> promptError = e } }
                    } else {
                        viewModel.disablePasskey(password, closePrompt) { e -> promptError = e }
                    }
                },
                googleAvailable = googleLinked && viewModel.googleSignInConfigured(),
                onGoogleConfirm = {
                    activity?.let {
                        if (enroll) viewModel.enrollPasskeyWithGoogle(it, closePrompt) { e -> promptError = e }
                        else viewModel.disablePasskeyWithGoogle(it, closePrompt) { e -> promptError = e }
                    }
                },
            )
        }
    }
    if (confirmDisableBiometric) {
        DisableBiometricsDialog(
            onDismiss = { confirmDisableBiometric = false },
            onConfirm = {
                confirmDisableBiometric = false
                viewModel.disableBiometricLogin()
            },
        )
    }
    if (enrollOffer && prompt == null) {
        AaDialog(
            stringResource(R.string.auth_biometric_enroll_title),
            stringResource(R.string.auth_biometric_enroll_body),
            { viewModel.dismissBiometricEnrollOffer() },
            actions = {
                AaDialogSecondary(stringResource(R.string.profile_cancel), { viewModel.dismissBiometricEnrollOffer() })
                AaDialogPrimary(stringResource(R.string.auth_biometric_enroll_confirm), {
                    viewModel.acceptBiometricEnrollOffer()
                    prompt = "biometric"
                })
            },
        )
    }
    if (confirmSignOut) {
        AaDialog(
            stringResource(R.string.profile_sign_out_title),
            stringResource(R.string.profile_sign_out_body),
            { confirmSignOut = false },
            actions = {
                AaDialogSecondary(stringResource(R.string.profile_cancel), { confirmSignOut = false })
                AaDialogPrimary(stringResource(R.string.profile_sign_out), {
                    confirmSignOut = false
                    viewModel.signOut(onSignedOut)
                }, enabled = !signOutBusy, destructive = true)
            },
        )
    }

    Scaffold(
        containerColor = BrandColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            AppChromeTopBar(
                title = stringResource(R.string.profile_title),
                navigationIcon = { IconButton(onClick = onBack, content = HubIcons.`lambda$1913001026`) },
                actions = { IconButton(onClick = onOpenSettings, content = HubIcons.`lambda$632712303`) },
            )
        },
        snackbarHost = { AppChromeSnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        if (state.loading && state.displayName.isEmpty()) {
            BrandScreenLoading(modifier = Modifier.padding(innerPadding))
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            state.error?.let { err ->
                Text(stringResource(R.string.profile_load_error_title), color = BrandColors.errorInk, fontFamily = jost)
                Text(err, color = BrandColors.onCreamMuted, fontFamily = jost, fontSize = 13.sp)
                TextButton(onClick = viewModel.refreshCallback(), content = HubIcons.`lambda$1956033631`)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                ProfileAvatar(
                    avatarUrl = state.avatarUrl,
                    monogram = state.monogram,
                    bearerToken = bearerToken,
                    modifier = Modifier.clickable { onOpenPhoto(!state.avatarUrl.isNullOrBlank()) },
                    size = 72.dp,
                    contentDescription = stringResource(R.string.profile_avatar_cd),
                )
                Column {
                    Text(stringResource(R.string.profile_greeting), color = BrandColors.goldInk, fontFamily = jost, fontSize = 13.sp)
                    Text(
                        state.greetingName,
                        color = BrandColors.ink,
                        fontFamily = cormorantGaramond,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 28.sp,
                    )
                    if (state.paused) {
                        Text(stringResource(R.string.profile_paused_chip), color = BrandColors.errorInk, fontFamily = jost, fontSize = 13.sp)
                    }
                    if (state.interests.isNotEmpty()) {
                        Text(
                            stringResource(R.string.profile_hub_interests_line) + ": " + state.interests.joinToString(", "),
                            color = BrandColors.onCreamMuted,
                            fontFamily = jost,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            PlanCard(state, onOpenSubscription)

            BrandSectionRule(stringResource(R.string.profile_section_account))
            HubRow(R.drawable.profile_icon_profile, R.string.profile_details_row_title, stringResource(R.string.profile_details_row_subtitle), onOpenDetails)
            HubRow(R.drawable.profile_icon_aether, R.string.allowance_row_title, stringResource(R.string.allowance_row_subtitle), onOpenAllowance)
            HubRow(
                R.drawable.profile_icon_profile,
                if (state.paused) R.string.profile_resume_row_title else R.string.profile_pause_row_title,
                stringResource(
                    when {
                        state.paused -> R.string.profile_resume_row_subtitle
                        state.pauseBusy -> R.string.profile_pause_busy_subtitle
                        !state.pauseAvailable -> R.string.profile_pause_cooldown_subtitle
                        else -> R.string.profile_pause_row_subtitle
                    },
                ),
                onOpenSubscription,
            )

            BrandSectionRule(stringResource(R.string.profile_section_preferences))
            HubRow(R.drawable.profile_icon_globe, R.string.profile_language_row_title, stringResource(R.string.profile_language_row_subtitle), onOpenSettings)
            HubRow(R.drawable.profile_icon_bell, R.string.profile_notifications_row_title, stringResource(R.string.profile_notifications_row_subtitle), onOpenNotifications)
            HubRow(R.drawable.profile_icon_blocked, R.string.profile_safety_row_title, stringResource(R.string.profile_safety_row_subtitle), onOpenSafety)
            HubRow(R.drawable.profile_icon_help, R.string.profile_help_row_title, stringResource(R.string.profile_help_row_subtitle), onOpenHelp)

            BrandSectionRule(stringResource(R.string.profile_account_security_caption))
            if (viewModel.biometricLoginAvailable) {
                SecurityToggle(HubIcons.`lambda$1137208648`, R.string.account_biometric_login_title, R.string.account_biometric_login_subtitle, biometricEnabled, !biometricBusy) {
                    if (biometricEnabled) confirmDisableBiometric = true else prompt = "biometric"
                }
            }
            if (viewModel.passkeyAvailable) {
                SecurityToggle(HubIcons.`lambda$_19004016`, R.string.account_passkey_title, R.string.account_passkey_subtitle, passkeyEnrolled, !passkeyBusy) {
                    prompt = if (passkeyEnrolled) "passkey_remove" else "passkey_enroll"
                }
            }
            HubRow(R.drawable.ic_lock, R.string.profile_change_password_cd, null, onChangePassword)
            TextButton(onClick = { confirmSignOut = true }, enabled = !signOutBusy) {
                Text(stringResource(R.string.profile_sign_out), color = BrandColors.errorInk, fontFamily = jost, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/** The plan with its renewal line; tapping it opens the subscription screen. */
@Composable
private fun PlanCard(state: ProfileHubState, onOpenSubscription: () -> Unit) {
    val (title, subtitle) = when (state.plan.uppercase()) {
        "ELITE" -> R.string.profile_plan_elite_title to R.string.profile_plan_elite_subtitle
        "PREMIUM" -> R.string.profile_plan_premium_title to R.string.profile_plan_premium_subtitle
        else -> R.string.profile_plan_free_title to R.string.profile_plan_free_subtitle
    }
    BrandCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenSubscription), emphasized = true) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.profile_plan_active_pill), color = BrandColors.goldInk, fontFamily = jost, fontSize = 12.sp)
            Text(stringResource(title), color = BrandColors.ink, fontFamily = cormorantGaramond, fontWeight = FontWeight.SemiBold, fontSize = 22.sp)
            Text(stringResource(subtitle), color = BrandColors.onCreamMuted, fontFamily = jost, fontSize = 13.sp)
            state.planRenewLabel?.let {
                Text(stringResource(R.string.profile_plan_renews) + " · " + it, color = BrandColors.onCreamMuted, fontFamily = jost, fontSize = 13.sp)
            }
            Text(stringResource(R.string.profile_plan_manage), color = BrandColors.goldDeep, fontFamily = jost, fontWeight = FontWeight.Medium)
        }
    }
}

/** A tappable row with an icon, a title and an optional subtitle. */
@Composable
private fun HubRow(@DrawableRes icon: Int, title: Int, subtitle: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(27.dp))
        Column {
            Text(stringResource(title), color = BrandColors.ink, fontFamily = jost, fontWeight = FontWeight.Medium, fontSize = 15.sp)
            subtitle?.let { Text(it, color = BrandColors.onCreamMuted, fontFamily = jost, fontSize = 13.sp) }
        }
    }
}

/** A sign-in method with its on/off switch. */
@Composable
private fun SecurityToggle(
    icon: @Composable () -> Unit,
    title: Int,
    subtitle: Int,
    checked: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        icon()
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), color = BrandColors.ink, fontFamily = jost, fontWeight = FontWeight.Medium, fontSize = 15.sp)
            Text(stringResource(subtitle), color = BrandColors.onCreamMuted, fontFamily = jost, fontSize = 13.sp)
        }
        Switch(checked = checked, onCheckedChange = { onToggle() }, enabled = enabled, colors = brandSwitchColors())
    }
}
