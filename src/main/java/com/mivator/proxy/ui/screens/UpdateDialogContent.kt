/*
 * Renders the body of the in-app update dialog from a snapshot of UpdateManager.State. The phase
 * picks one layout, and latestVersion, notes, progress and message fill in its text. The class is
 * itself a composable function value, so a caller builds it with the state and callbacks and
 * passes it wherever composable content is expected. Nothing here changes state: each button only
 * forwards to one of the supplied callbacks, so moving to another phase depends on the caller
 * supplying a new State in a new instance.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivator.proxy.data.UpdateManager
import com.mivator.proxy.ui.components.GhostButton
import com.mivator.proxy.ui.components.PrimaryButton
import com.mivator.proxy.ui.theme.brand
import com.mivator.proxy.ui.theme.textWeak

/**
 * 应用内更新弹窗的正文，按更新阶段排版。
 */
internal class UpdateDialogContent(
    private val state: UpdateManager.State,
    private val onDismiss: () -> Unit,
    private val onDownload: () -> Unit,
    private val installHint: String,
    private val onInstall: () -> Unit,
    private val onRetry: () -> Unit
) : @Composable () -> Unit {

    /**
     * The fields are fixed at construction, so each call draws the same captured state; a changed
     * state appears only once the caller constructs a new instance.
     */
    @Composable
    override fun invoke() {
        // The 22dp padding wraps every phase layout, so all branches share the same outer inset.
        Column(modifier = Modifier.padding(22.dp)) {
            // Exactly one branch is laid out per call, and in every branch the last full-width
            // button calls onDismiss.
            when (state.phase) {
                UpdateManager.Phase.IDLE -> {
                    Text("准备检查更新…", fontSize = 15.sp)
                    Spacer(Modifier.height(18.dp))
                    GhostButton("关闭", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
                }

                UpdateManager.Phase.CHECKING -> {
                    // The spinner and its label share one vertically centred row, with a 12dp gap
                    // between them.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "正在检查更新…",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    GhostButton("关闭", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
                }

                UpdateManager.Phase.UP_TO_DATE -> {
                    Text(
                        "已是最新版本",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "当前安装的星云代理 v1.4.35 已是最新版本，无需更新。",
                        color = textWeak,
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(18.dp))
                    PrimaryButton("确定", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
                }

                UpdateManager.Phase.AVAILABLE -> {
                    Text(
                        "发现新版本 v${state.latestVersion}",
                        color = brand,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(10.dp))
                    // NotesBlock gets state.notes exactly as held in the state, with no filtering
                    // or fallback text in this file.
                    NotesBlock(state.notes)
                    Spacer(Modifier.height(18.dp))
                    // Download only reports the intent through onDownload; the progress layout
                    // below appears only after a state with the DOWNLOADING phase is supplied.
                    PrimaryButton(
                        "立即下载更新",
                        onClick = onDownload,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(10.dp))
                    GhostButton("以后再说", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
                }

                UpdateManager.Phase.DOWNLOADING -> {
                    Text(
                        "正在下载更新",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(12.dp))
                    // A negative progress, for example -1, is drawn as 0, so neither the bar nor
                    // the default label shows a negative value; 45 stays 45.
                    val p = if (state.progress >= 0) state.progress else 0
                    // The lambda form of progress is read when the bar draws, and p = 45 gives a
                    // fraction of 0.45.
                    LinearProgressIndicator(
                        progress = { p / 100f },
                        modifier = Modifier.fillMaxWidth().height(8.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    // A non-blank message from the state replaces the computed text; with a blank
                    // message and p = 45, the label is the downloading prompt followed by 45%.
                    val msg = if (state.message.isBlank()) ("正在下载… " + p + "%") else state.message
                    Text(
                        msg,
                        color = textWeak,
                        fontSize = 12.5.sp
                    )
                    Spacer(Modifier.height(18.dp))
                    // This button only calls onDismiss; nothing in this file cancels or pauses the
                    // download.
                    GhostButton("后台下载", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
                }

                UpdateManager.Phase.READY -> {
                    Text(
                        "新版本已就绪",
                        color = brand,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "v${state.latestVersion} 已下载完成，点击下方按钮立即安装（安装后会自动重启应用）。",
                        color = textWeak,
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                    // The hint and its spacer are added together and only for a non-blank hint, so
                    // a blank hint leaves no extra gap above the buttons.
                    if (installHint.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            installHint,
                            color = Color(0xFFD97706),
                            fontSize = 12.sp,
                            lineHeight = 19.sp
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    PrimaryButton(
                        "立即安装",
                        onClick = onInstall,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(10.dp))
                    GhostButton("以后再说", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
                }

                UpdateManager.Phase.ERROR -> {
                    Text(
                        "更新失败",
                        color = Color(0xFFDC2626),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(8.dp))
                    // Same fallback rule as the downloading label: a blank message shows a generic
                    // retry prompt, otherwise the state's message is shown as is.
                    Text(
                        if (state.message.isBlank()) "更新失败，请稍后重试。" else state.message,
                        color = textWeak,
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(18.dp))
                    // Retry goes through onRetry rather than onDownload, so the caller decides
                    // which step is repeated after a failure.
                    PrimaryButton("重试", onClick = onRetry, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    GhostButton("关闭", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
