/*
 * Renders a category label as bold 12sp text with fixed padding; selection only changes the text
 * colour, black when selected and white otherwise.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CategoryChip(
    isSelected: Boolean,
    category: String
) {
    val textColor = if (isSelected) Color.Black else Color.White
    Text(
        text = category,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = textColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
