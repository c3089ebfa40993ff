/*
 * Hosts the whole app in one Compose activity. It initialises AuthManager, applies a dark Material
 * 3 colour scheme built from the theme colours, and switches between My Space and AI with a
 * two-item bottom bar. The shown tab is a saveable integer: the bar items write it and the
 * scaffold body reads it. AuthManager.init runs before setContent, so it has finished before
 * either screen is first composed.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.data.AuthManager
import com.example.ui.screens.AiScreen
import com.example.ui.screens.MySpaceScreen
import com.example.ui.theme.brandRed
import com.example.ui.theme.brandSilver
import com.example.ui.theme.darkBackground
import com.example.ui.theme.darkSurface
import com.example.ui.theme.darkSurfaceVariant
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so both screens, which read AuthManager's flows, compose only
        // after initialisation.
        AuthManager.init(this)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = brandRed,
                    onPrimary = Color.White,
                    secondary = brandSilver,
                    background = darkBackground,
                    surface = darkSurface,
                    surfaceVariant = darkSurfaceVariant,
                    onBackground = textPrimary,
                    onSurface = textPrimary,
                    onSurfaceVariant = textMuted
                )
            ) {
                // Index of the shown tab, where 0 is My Space. rememberSaveable keeps it across
                // activity recreation, so a rotation does not jump back to the first tab.
                var selectedTab by rememberSaveable { mutableStateOf(0) }
                Scaffold(
                    containerColor = darkBackground,
                    bottomBar = {
                        NavigationBar(containerColor = darkSurface) {
                            // Selecting this item sets the index to 0. The item shows as selected
                            // only while the index equals 0.
                            NavigationBarItem(
                                selected = selectedTab == 0,
                                onClick = { selectedTab = 0 },
                                icon = { Icon(Icons.Default.Person, contentDescription = null) },
                                label = { Text(stringResource(R.string.nav_my_space)) }
                            )
                            // Selecting this item sets the index to 1, which the body treats as
                            // the AI tab.
                            NavigationBarItem(
                                selected = selectedTab == 1,
                                onClick = { selectedTab = 1 },
                                icon = { Icon(Icons.Default.SmartToy, contentDescription = null) },
                                label = { Text(stringResource(R.string.nav_ai)) }
                            )
                        }
                    }
                ) { padding ->
                    if (selectedTab == 0) {
                        // The scaffold's inner padding keeps the screen clear of the bottom bar.
                        MySpaceScreen(modifier = Modifier.padding(padding))
                    } else {
                        // Any index other than 0 lands here, so the else branch covers tab 1.
                        AiScreen(modifier = Modifier.padding(padding))
                    }
                }
            }
        }
    }
}
