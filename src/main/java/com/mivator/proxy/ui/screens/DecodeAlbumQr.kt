package com.mivator.proxy.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

/** Loads the picked image and decodes a QR code from it; null on any failure. */
internal suspend fun decodeAlbumQr(context: Context, uri: Uri): String? = runCatching {
    // use closes the stream once decoding finishes; an unreadable image yields null.
    context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream)
    }?.decodeQrBitmap()
}.getOrNull()
