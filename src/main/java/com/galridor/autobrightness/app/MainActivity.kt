/*
 * Starts the app: on create it asks for any missing grants, starts the monitoring service in the
 * foreground, then shows a navigation graph whose only route is the hand-off screen. The service
 * starts whether or not the grants are given.
 */
package com.galridor.autobrightness.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galridor.autobrightness.app.runtime.AmbientMonitoringService
import com.galridor.autobrightness.app.ui.screens.HandoffScreen

/** Launcher: starts the monitoring service and shows the hand-off screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Neither request blocks: the settings page or permission dialog opens on top, and
        // onCreate goes on without waiting for the answer.
        requestMissingGrants()
        startForegroundService(Intent(this, AmbientMonitoringService::class.java))
        setContent {
            MaterialTheme {
                val navController = rememberNavController()
                NavHost(navController, startDestination = ROUTE_HANDOFF) {
                    composable(ROUTE_HANDOFF) { HandoffScreen(navController) }
                }
            }
        }
    }

    /** Brightness writes need the write-settings grant; the sun's windows need a location. */
    private fun requestMissingGrants() {
        // Write-settings is a special grant that requestPermissions cannot ask for, so the system
        // page for this package is opened and the user must switch it on there.
        if (!Settings.System.canWrite(this)) {
            startActivity(
                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")),
            )
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
        }
    }

    private companion object {
        const val ROUTE_HANDOFF = "handoff"
        const val REQUEST_LOCATION = 1
    }
}
