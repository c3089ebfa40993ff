package com.example.ui.components

import androidx.compose.ui.graphics.Color

/**
 * AvatarColorTheme.kt
 * مجموعة الألوان الجاهزة للأفاتار
 */
data class AvatarColorTheme(
    val id: String,
    val name: String,
    val topColor: Color,
    val centerColor: Color,
    val bottomColor: Color,
    val accentGlow: Color,
    val letterGradient: List<Color>,
    val letterShadow: Color
)
