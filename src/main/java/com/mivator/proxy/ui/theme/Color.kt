/*
 * Fixed palette of fully opaque colours (alpha byte FF), which Theme.kt maps onto Material colour
 * roles.
 */
package com.mivator.proxy.ui.theme

import androidx.compose.ui.graphics.Color

val Brand: Color = Color(0xFF4F6EF7)

val BrandDark: Color = Color(0xFF3B55D9)

val BrandLight: Color = Color(0xFFEAF0FF)

val BrandGradientA: Color = Color(0xFF5B7CFA)

/**
 * Also serves as the scheme's secondary colour, not only as a gradient end.
 */
val BrandGradientB: Color = Color(0xFF7B5CF6)

val AppBg: Color = Color(0xFFF4F6FB)

val CardBg: Color = Color(0xFFFFFFFF)

val DividerColor: Color = Color(0xFFEEF1F6)

val TextPrimary: Color = Color(0xFF1F2433)

val TextSecondary: Color = Color(0xFF6B7280)

val TextWeak: Color = Color(0xFF9AA3B2)

val TextOnBrand: Color = Color(0xFFFFFFFF)

val Success: Color = Color(0xFF22C55E)

val SuccessSoft: Color = Color(0xFFE9F9F1)

/**
 * Used both as error and as onErrorContainer, so error text drawn on DangerSoft keeps this hue.
 */
val Danger: Color = Color(0xFFEF4444)

val DangerSoft: Color = Color(0xFFFDECEC)

val Warning: Color = Color(0xFFF59E0B)

val Info: Color = Color(0xFF3B82F6)

/** Neutral chip background. */
val ChipBg: Color = Color(0xFFF1F4FA)

/** Input field background. */
val FieldBg: Color = Color(0xFFF6F8FC)

/**
 * Becomes the scheme's outline, while DividerColor fills outlineVariant.
 */
val Stroke: Color = Color(0xFFE4E9F2)
