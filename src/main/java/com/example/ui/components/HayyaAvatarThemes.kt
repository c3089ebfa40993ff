/*
 * Defines six fixed avatar colour presets and two lookups over them. Every preset id starts with
 * hayya_avatar:h_. isHayyaTheme uses that prefix to decide whether a stored avatar value refers to
 * a preset. getTheme then resolves an id to its preset and falls back to Red when nothing matches.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color

/**
 * HayyaAvatarThemes.kt
 * مجموعة الألوان الجاهزة للأفاتار
 */
object HayyaAvatarThemes {

    /**
     * Each preset runs its top, centre and bottom colours from light to dark. It adds a glow at
     * half alpha and a three-stop letter gradient that starts at white. Its letter shadow is a
     * near-black of the same hue.
     */
    val Red = AvatarColorTheme(
        id = "hayya_avatar:h_red",
        name = "HAYYA أحمر ملكي",
        topColor = Color(0xFFFF2A3B),
        centerColor = Color(0xFFE50914),
        bottomColor = Color(0xFF4A0005),
        accentGlow = Color(0xFFFF5252).copy(alpha = 0.5f),
        letterGradient = listOf(
            Color.White,
            Color(0xFFFFD1D5),
            Color(0xFFFF8B94)
        ),
        letterShadow = Color(0xFF260002)
    )

    val Blue = AvatarColorTheme(
        id = "hayya_avatar:h_blue",
        name = "HAYYA أزرق نيون",
        topColor = Color(0xFF00B0FF),
        centerColor = Color(0xFF0066FF),
        bottomColor = Color(0xFF001540),
        accentGlow = Color(0xFF40C4FF).copy(alpha = 0.5f),
        letterGradient = listOf(
            Color.White,
            Color(0xFFD0E6FF),
            Color(0xFF80BFFF)
        ),
        letterShadow = Color(0xFF000C26)
    )

    val Green = AvatarColorTheme(
        id = "hayya_avatar:h_green",
        name = "HAYYA أخضر زمردي",
        topColor = Color(0xFF00E676),
        centerColor = Color(0xFF00A844),
        bottomColor = Color(0xFF002B11),
        accentGlow = Color(0xFF69F0AE).copy(alpha = 0.5f),
        letterGradient = listOf(
            Color.White,
            Color(0xFFD4F8E4),
            Color(0xFF7DE6B0)
        ),
        letterShadow = Color(0xFF001A0A)
    )

    val Orange = AvatarColorTheme(
        id = "hayya_avatar:h_orange",
        name = "HAYYA برتقالي ناري",
        topColor = Color(0xFFFF9100),
        centerColor = Color(0xFFFF5722),
        bottomColor = Color(0xFF4E1600),
        accentGlow = Color(0xFFFFAB40).copy(alpha = 0.5f),
        letterGradient = listOf(
            Color.White,
            Color(0xFFFFE0B2),
            Color(0xFFFFAB91)
        ),
        letterShadow = Color(0xFF330E00)
    )

    val Purple = AvatarColorTheme(
        id = "hayya_avatar:h_purple",
        name = "HAYYA بنفسجي إمبراطوري",
        topColor = Color(0xFFD500F9),
        centerColor = Color(0xFF8E24AA),
        bottomColor = Color(0xFF2A0038),
        accentGlow = Color(0xFFE040FB).copy(alpha = 0.5f),
        letterGradient = listOf(
            Color.White,
            Color(0xFFF3E5F5),
            Color(0xFFCE93D8)
        ),
        letterShadow = Color(0xFF1D0026)
    )

    val Gold = AvatarColorTheme(
        id = "hayya_avatar:h_gold",
        name = "HAYYA ذهبي فاخر",
        topColor = Color(0xFFFFE082),
        centerColor = Color(0xFFFFB300),
        bottomColor = Color(0xFF4A3200),
        accentGlow = Color(0xFFFFD54F).copy(alpha = 0.5f),
        letterGradient = listOf(
            Color.White,
            Color(0xFFFFF8E1),
            Color(0xFFFFD54F)
        ),
        letterShadow = Color(0xFF2E1F00)
    )

    /**
     * getTheme searches only this list, so a new preset must also be added here, or its id
     * resolves to Red.
     */
    val allThemes = listOf(Red, Blue, Green, Orange, Purple, Gold)

    /**
     * Finds the first preset whose id matches exactly, case included. An unknown id such as
     * hayya_avatar:h_pink returns Red rather than failing.
     */
    fun getTheme(id: String): AvatarColorTheme =
        allThemes.find { it.id == id } ?: Red

    /**
     * Returns true for null, empty or whitespace-only input, so a missing value counts as a
     * preset. It also returns true for any string with the prefix, even one naming no preset,
     * which getTheme would map to Red. url is smart-cast to non-null once isNullOrBlank is false.
     */
    fun isHayyaTheme(url: String?): Boolean =
        url.isNullOrBlank() || url.startsWith("hayya_avatar:h_")
}
