package com.mivator.proxy.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is a packed ARGB long, as the Color(Long) constructor reads it.
 */
val Brand: Color = Color(4283395831L)

val BrandDark: Color = Color(4282078681L)

val BrandLight: Color = Color(4293587199L)

val BrandGradientA: Color = Color(4284185850L)

val BrandGradientB: Color = Color(4286274806L)

val AppBg: Color = Color(4294244091L)

/**
 * Same value as TextOnBrand, so change both if they must stay matched.
 */
val CardBg: Color = Color(4294967295L)

val DividerColor: Color = Color(4293849590L)

val TextPrimary: Color = Color(4280230963L)

val TextSecondary: Color = Color(4285231744L)

val TextWeak: Color = Color(4288324530L)

val TextOnBrand: Color = Color(4294967295L)

val Success: Color = Color(4280468830L)

val SuccessSoft: Color = Color(4293523953L)

val Danger: Color = Color(4293870660L)

val DangerSoft: Color = Color(4294831340L)

val Warning: Color = Color(4294286859L)

val Info: Color = Color(4282090230L)

/** Neutral chip background. */
val ChipBg: Color = Color(4294046970L)

/** Input field background. */
val FieldBg: Color = Color(4294375676L)

val Stroke: Color = Color(4293192178L)
