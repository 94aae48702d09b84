package com.lanvotia.anyaudioguide.ui.auth
