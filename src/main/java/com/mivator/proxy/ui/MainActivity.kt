package com.mivator.proxy.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import com.mivator.proxy.ui.components.CachedClipboardManager
import com.mivator.proxy.ui.components.getClipboardText
import com.mivator.proxy.ui.theme.MivaTorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MivaTorTheme {
                // Replace LocalClipboardManager with a CachedClipboardManager for the app content.
                val ctx = LocalContext.current
                val composeClipboard = LocalClipboardManager.current
                // remember keeps one CachedClipboardManager across recompositions; without it
                // every recomposition would build a new one and drop its state.
                val cached = remember {
                    CachedClipboardManager(ctx, composeClipboard)
                }
                // Everything under AppRoot that reads LocalClipboardManager gets the cached
                // manager, not the platform one.
                CompositionLocalProvider(LocalClipboardManager provides cached) {
                    AppRoot()
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Android only lets the focused app read the clipboard, so the read waits for focus.
        if (hasFocus) {
            // Read the clipboard once the window has gained focus.
            getClipboardText(this)
        }
    }
}
