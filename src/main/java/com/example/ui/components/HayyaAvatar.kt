package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * مكوّن مخصص لعرض الصور الرمزية في "حياة".
 * إذا كان المعرف من سمات HayyaAvatarThemes يرسم حرف H ثلاثي الأبعاد،
 * وإلا يعرض الصورة عبر AsyncImage.
 * الروابط الفارغة أو روابط صور Netflix القديمة تُستبدل بحرف "H" الأحمر.
 */
@Composable
fun HayyaAvatar(
    avatarUrl: String?,
    modifier: Modifier = Modifier,
    contentDescription: String? = "صورة البروفايل",
    cornerRadius: Dp = 14.dp,
    contentScale: ContentScale = ContentScale.Crop
) {
    // نستخدم المعرف الافتراضي إذا كان الرابط فارغاً أو يطابق صور Netflix القديمة
    val effectiveUrl = if (avatarUrl.isNullOrBlank() || avatarUrl.contains("Netflix-avatar")) {
        "hayya_avatar:h_red"
    } else {
        avatarUrl
    }

    // Fallback ids go through the same theme check as real ids, so a blank or legacy url draws the
    // letter only if HayyaAvatarThemes recognises "hayya_avatar:h_red" as a theme; otherwise that
    // string is handed to AsyncImage as a url.
    if (HayyaAvatarThemes.isHayyaTheme(effectiveUrl)) {
        val theme = HayyaAvatarThemes.getTheme(effectiveUrl)
        Official3DLetterHAvatar(
            theme = theme,
            modifier = modifier,
            cornerRadius = cornerRadius
        )
    } else {
        // The dark background shows through while the image loads or when it fails, and the clip
        // keeps the image inside the same rounded corners as the letter avatar.
        Box(modifier = modifier.clip(RoundedCornerShape(cornerRadius)).background(Color(0xFF1E1E28))) {
            AsyncImage(
                model = effectiveUrl,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale
            )
        }
    }
}

/**
 * رسم حرف H بنظام الثلاثة أبعاد باستخدام تدرج الخلفية، والحواف البارزة، والظلال، بالإضافة إلى لمعان الإضاءة العلوي.
 */
@Composable
fun Official3DLetterHAvatar(
    theme: AvatarColorTheme,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 14.dp
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        theme.topColor,
                        theme.centerColor,
                        theme.bottomColor
                    )
                )
            )
            .border(
                width = 1.5.dp,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.4f),
                        theme.accentGlow,
                        Color.Black.copy(alpha = 0.6f)
                    )
                ),
                shape = RoundedCornerShape(cornerRadius)
            ),
        contentAlignment = Alignment.Center
    ) {
        // رسم حرف H ثلاثي الأبعاد داخل Canvas
        Canvas(modifier = Modifier.fillMaxSize()) {
            // All positions are fractions of the canvas size, so the letter scales with whatever
            // size the modifier gives; a zero-sized canvas draws nothing visible.
            val w = size.width
            val h = size.height

            // 1. إضاءة خلفية وهاجة حول مركز الحرف
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.22f),
                        theme.accentGlow,
                        Color.Transparent
                    ),
                    center = Offset(w * 0.5f, h * 0.45f),
                    radius = w * 0.55f
                )
            )

            // 2. خصائص شكل الحرف H المتناسق
            val barW = w * 0.19f      // سمك العمود
            // The bars sit symmetrically: the left bar spans 0.22 to 0.41 of the width and the
            // right bar spans 0.59 to 0.78, so both have a 0.22 margin and the crossbar fills the
            // 0.18 gap between them.
            val leftX = w * 0.22f     // الموضع الأيسر
            val rightX = w * 0.59f    // الموضع الأيمن
            // The vertical span 0.20 to 0.80 gives bars of 0.60 of the height; on a 100 by 100
            // canvas each bar is 19 by 60.
            val topY = h * 0.20f      // الموضع العلوي
            val bottomY = h * 0.80f   // الموضع السفلي
            // The crossbar spans 0.43 to 0.59 of the height, which puts its middle just below
            // centre, while the glow circle above is centred at 0.45.
            val crossY = h * 0.43f    // مكان تقاطع الوسط الأفقي
            val crossH = h * 0.16f    // سمك تقاطع الوسط

            // إزاحة الظل للأسفل/اليمين لإضفاء نمط 3D
            val shadowOffX = w * 0.045f
            // The vertical offset is scaled by width, not height, so the shadow moves equally on
            // both axes; on a wide canvas it is deeper than the proportions of the letter.
            val shadowOffY = w * 0.045f

            // --- رسم ظلال 3D (Right/Bottom depth) للأجزاء المكونة للحرف ---
            val sColor = theme.letterShadow.copy(alpha = 0.9f)
            // Shadows are drawn before the front faces so the faces cover all but the offset
            // strip, leaving only the right and bottom edges visible as depth.
            drawRect(
                color = sColor,
                topLeft = Offset(leftX + shadowOffX, topY + shadowOffY),
                size = androidx.compose.ui.geometry.Size(barW, bottomY - topY)
            )
            // The second shadow bar and the crossbar shadow use the same offsets, so the depth
            // looks like one solid H and not three pieces.
            drawRect(
                color = sColor,
                topLeft = Offset(rightX + shadowOffX, topY + shadowOffY),
                size = androidx.compose.ui.geometry.Size(barW, bottomY - topY)
            )
            // ظل الشريط الأوسط الأفقي
            drawRect(
                color = sColor,
                topLeft = Offset(leftX + barW + shadowOffX, crossY + shadowOffY),
                size = androidx.compose.ui.geometry.Size(rightX - leftX - barW, crossH)
            )

            // --- رسم أجزاء حرف H الأمامية بالألوان التدرجية ---
            val hBrush = Brush.verticalGradient(
                colors = theme.letterGradient,
                startY = topY,
                endY = bottomY
            )

            // العمود الأول
            drawRect(
                brush = hBrush,
                topLeft = Offset(leftX, topY),
                size = androidx.compose.ui.geometry.Size(barW, bottomY - topY)
            )

            // العمود الثاني
            drawRect(
                brush = hBrush,
                topLeft = Offset(rightX, topY),
                size = androidx.compose.ui.geometry.Size(barW, bottomY - topY)
            )

            // الشريط الأوسط الأفقي
            drawRect(
                brush = hBrush,
                topLeft = Offset(leftX + barW, crossY),
                size = androidx.compose.ui.geometry.Size(rightX - leftX - barW, crossH)
            )

            // --- رسم تأثيرات لمعان الحواف (Specular highlights) على واجهات الحرف ---
            val edgeGlow = Color.White.copy(alpha = 0.85f)
            
            // لمعان العمود الأيسر العلوي
            drawRect(
                color = edgeGlow,
                topLeft = Offset(leftX, topY),
                size = androidx.compose.ui.geometry.Size(barW, h * 0.025f)
            )
            // لمعان العمود الثاني العلوي
            drawRect(
                color = edgeGlow,
                topLeft = Offset(rightX, topY),
                size = androidx.compose.ui.geometry.Size(barW, h * 0.025f)
            )
            // لمعان خط التقاطع الأوسط العلوي
            drawRect(
                color = edgeGlow,
                topLeft = Offset(leftX + barW, crossY),
                size = androidx.compose.ui.geometry.Size(rightX - leftX - barW, h * 0.02f)
            )

            // لمعان جانبي لإضفاء عمق (Left edge glows)
            val leftEdgeGlow = edgeGlow.copy(alpha = 0.5f)
            // These thin strips are drawn last, over the gradient faces, and cover 0.018 of the
            // width on the left side of each bar; they also overlap the top highlights at the
            // corners.
            drawRect(
                color = leftEdgeGlow,
                topLeft = Offset(leftX, topY),
                size = androidx.compose.ui.geometry.Size(w * 0.018f, bottomY - topY)
            )
            drawRect(
                color = leftEdgeGlow,
                topLeft = Offset(rightX, topY),
                size = androidx.compose.ui.geometry.Size(w * 0.018f, bottomY - topY)
            )
        }
    }
}
