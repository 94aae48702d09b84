package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.BrandCard
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost
import com.lanvotia.anyaudioguide.viewmodel.AudioIoViewModel

/**
 * Notice shown while Bluetooth headphones play the guide but the phone's own microphone records
 * (the router's pocket warning), until dismissed.
 */
@Composable
fun HeadsetPhoneMicNotice(viewModel: AudioIoViewModel = hiltViewModel()) {
    val snapshot by viewModel.router.snapshot.collectAsStateWithLifecycle()
    if (!snapshot.showPocketWarning) return
    BrandCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                stringResource(R.string.chat_bt_phone_mic_title),
                color = BrandColors.ink,
                fontFamily = jost,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
            Text(stringResource(R.string.chat_bt_phone_mic_body), color = BrandColors.onCreamMuted, fontFamily = jost, fontSize = 13.sp)
            TextButton(onClick = { viewModel.router.dismissPocketWarning() }) {
                Text(stringResource(R.string.chat_bt_phone_mic_dismiss), color = BrandColors.goldDeep, fontFamily = jost)
            }
        }
    }
}
