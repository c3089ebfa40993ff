/*
 * Fixed ARGB colours for the brand and dark theme; MainActivity builds its Material dark scheme
 * from them.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val brandRed = Color(0xFFE50914)
val brandSilver = Color(0xFFC8C8D0)
val darkBackground = Color(0xFF0B0B10)
val darkSurface = Color(0xFF1E1E28)
val darkSurfaceVariant = Color(0xFF2A2A32)
val textMuted = Color(0xFF9A9AA6)
val textPrimary = Color(0xFFECECF1)
