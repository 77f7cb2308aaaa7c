/*
 * Builds one light Material 3 colour scheme, a shape set and a type scale from the palette, and
 * MivaTorTheme passes all three to MaterialTheme around the given content. Nothing here checks
 * dark mode, so the same colours apply under every system setting.
 */
package com.mivator.proxy.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Roles not passed here keep the defaults of lightColorScheme. Text colours are paired with their
 * backgrounds, for example TextOnBrand on Brand.
 */
private val LightColors: ColorScheme = lightColorScheme(primary = Brand, onPrimary = TextOnBrand, primaryContainer = BrandLight, onPrimaryContainer = BrandDark, secondary = BrandGradientB, onSecondary = TextOnBrand, tertiary = Success, tertiaryContainer = SuccessSoft, background = AppBg, onBackground = TextPrimary, surface = CardBg, onSurface = TextPrimary, surfaceVariant = FieldBg, onSurfaceVariant = TextSecondary, error = Danger, onError = TextOnBrand, errorContainer = DangerSoft, onErrorContainer = Danger, outline = Stroke, outlineVariant = DividerColor)

/**
 * Corner radii rise from 8 through 12, 16 and 22 to 28 dp, from extraSmall to extraLarge.
 */
private val AppShapes: Shapes = Shapes(extraSmall = RoundedCornerShape(8.dp), small = RoundedCornerShape(12.dp), medium = RoundedCornerShape(16.dp), large = RoundedCornerShape(22.dp), extraLarge = RoundedCornerShape(28.dp))

/**
 * Styles left out here, such as display and headline, keep Typography defaults. labelLarge sets no
 * colour, so its text takes the content colour of its surroundings.
 */
private val AppType: Typography = Typography(titleLarge = TextStyle(color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold), titleMedium = TextStyle(color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold), titleSmall = TextStyle(color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold), bodyLarge = TextStyle(color = TextPrimary, fontSize = 15.sp), bodyMedium = TextStyle(color = TextSecondary, fontSize = 13.sp), bodySmall = TextStyle(color = TextWeak, fontSize = 12.sp), labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold), labelSmall = TextStyle(color = TextWeak, fontSize = 11.sp))

/** App theme wrapper. No dynamic color: fixed brand-coloured scheme. */
@Composable
fun MivaTorTheme(
	content: @Composable () -> Unit
) = MaterialTheme(colorScheme = LightColors, shapes = AppShapes, typography = AppType, content = content)
