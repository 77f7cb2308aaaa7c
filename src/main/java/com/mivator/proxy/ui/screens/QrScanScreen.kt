package com.mivator.proxy.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.mivator.proxy.ui.AppViewModel
import com.mivator.proxy.ui.components.GhostButton
import com.mivator.proxy.ui.components.PrimaryButton
import com.mivator.proxy.ui.theme.appBg
import com.mivator.proxy.ui.theme.danger
import com.mivator.proxy.ui.theme.textSecondary
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** 扫码导入：相机实时识别二维码，或从相册选一张图片识别。 */
@Composable
fun QrScanScreen(model: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val importErr = remember { mutableStateOf("") }
    val resetKey = remember { mutableIntStateOf(0) }
    fun cameraAllowed() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    var granted by remember { mutableStateOf(cameraAllowed()) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    val albumLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        AlbumPickCallback(scope, busy, context, importErr, model, onBack, resetKey),
    )

    // The permission may be granted in the system settings while the scanner is open, so it is
    // read again on every resume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) granted = cameraAllowed()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    LaunchedEffect(Unit) { if (!granted) permissionLauncher.launch(Manifest.permission.CAMERA) }

    Column(Modifier.fillMaxSize().background(appBg).padding(16.dp)) {
        Text("扫描二维码", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("对准订阅链接、节点链接或配置的二维码", fontSize = 12.sp, color = textSecondary)
        Spacer(Modifier.height(12.dp))
        Box(
            Modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(16.dp)).background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            if (granted) {
                CameraPreview(ScanTextCallback(scope, model, onBack, busy, importErr, resetKey), resetKey)
            } else {
                Text("需要相机权限才能扫码，也可以从相册选择图片", color = Color.White, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        if (busy.value) Text("正在导入…", fontSize = 13.sp, color = textSecondary)
        if (importErr.value.isNotBlank()) Text(importErr.value, fontSize = 13.sp, color = danger)
        Spacer(Modifier.height(12.dp))
        PrimaryButton("从相册选择", { albumLauncher.launch("image/*") }, Modifier.fillMaxWidth(), enabled = !busy.value)
        Spacer(Modifier.height(10.dp))
        GhostButton("返回", onBack, Modifier.fillMaxWidth())
    }
}

/** CameraX 预览 + 分析：每帧的亮度平面交给 ZXing，识别到一次后等 [resetKey] 变化再继续。 */
@Composable
private fun CameraPreview(onText: (String) -> Unit, resetKey: MutableIntState) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val executor = remember { Executors.newSingleThreadExecutor() }
    val handled = remember { AtomicBoolean(false) }
    LaunchedEffect(resetKey.intValue) { handled.set(false) }
    DisposableEffect(Unit) { CameraExecutorDisposable(executor) }
    AndroidView(factory = { ctx ->
        val view = PreviewView(ctx)
        val future = ProcessCameraProvider.getInstance(ctx)
        future.addListener({
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(executor) { image ->
                val plane = image.planes[0]
                val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
                val text = decodeQr(
                    PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false),
                )
                image.close()
                if (text != null && handled.compareAndSet(false, true)) onText(text)
            }
            runCatching {
                future.get().apply {
                    unbindAll()
                    bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }
            }
        }, ContextCompat.getMainExecutor(context))
        view
    }, modifier = Modifier.fillMaxSize())
}

/**
 * 导入扫到的文本（订阅链接、节点链接或配置）：成功关闭扫码页；失败显示原因并让识别重新开始。
 */
internal suspend fun handleScanned(
    model: AppViewModel,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    importErr: MutableState<String>,
    resetKey: MutableIntState,
    text: String,
) {
    busy.value = true
    val error = model.importRaw(text)
    busy.value = false
    if (error == null) {
        onClose()
    } else {
        importErr.value = error
        resetKey.intValue++
    }
}

/** 从位图像素识别二维码；没有时为 null。 */
internal fun Bitmap.decodeQrBitmap(): String? {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    return decodeQr(RGBLuminanceSource(width, height, pixels))
}

private fun decodeQr(source: LuminanceSource): String? =
    runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
