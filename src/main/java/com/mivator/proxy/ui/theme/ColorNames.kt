package com.mivator.proxy.ui.theme

import androidx.compose.ui.graphics.Color

// The screens name the palette of Color.kt in lower camel case; these are the one value under both
// names (a file of their own, since Brand and brand would share one JVM getter in Color.kt).
val brand: Color get() = Brand
val brandLight: Color get() = BrandLight
val brandGradientA: Color get() = BrandGradientA
val brandGradientB: Color get() = BrandGradientB
val appBg: Color get() = AppBg
val cardBg: Color get() = CardBg
val chipBg: Color get() = ChipBg
val danger: Color get() = Danger
val dangerSoft: Color get() = DangerSoft
val dividerColor: Color get() = DividerColor
val success: Color get() = Success
val successSoft: Color get() = SuccessSoft
val textSecondary: Color get() = TextSecondary
val textWeak: Color get() = TextWeak
val warning: Color get() = Warning

/** The default text colour. */
val textDefault: Color get() = TextPrimary
