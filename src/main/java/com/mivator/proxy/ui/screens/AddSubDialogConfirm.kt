package com.mivator.proxy.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The dialog's confirm button. In link mode it requires a URL, otherwise
 * pasted content; either way it passes the trimmed name and payload to
 * [onConfirm], or sets an error message when the required field is blank.
 */
private class AddSubDialogConfirm(
    private val mode: String,
    private val onConfirm: (String, String) -> Unit,
    private val url: MutableState<String>,
    private val error: MutableState<String>,
    private val name: MutableState<String>,
    private val content: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered only per mode and onConfirm; it reads the field states
        // when clicked, so typing never needs a new lambda.
        TextButton(
            remember(
                mode,
                onConfirm,
            ) {
                {
                    // Any mode other than "link" is treated as pasted content.
                    if (mode == "link") {
                        // Whitespace-only input counts as blank and sets the error instead of
                        // confirming.
                        if (url.value.isBlank()) {
                            error.value = "请填写订阅链接"
                        } else {
                            // Only the URL is checked; the name is trimmed but may still be empty.
                            onConfirm(
                                name.value.trim(),
                                url.value.trim(),
                            )
                        }
                    } else {
                        if (content.value.isBlank()) {
                            error.value = "请粘贴订阅内容"
                        } else {
                            onConfirm(
                                name.value.trim(),
                                content.value.trim(),
                            )
                        }
                    }
                }
            },
        ) {
            Text("确定")
        }
    }
}
