/*
 * Sets up the app's single Compose UI: the activity renders RowerNavHost, which links a three-item
 * bottom bar to a NavHost with the routes planner, roundtrip and saved. The bar marks its selected
 * item from the current back stack route, and each flow gets the same nav controller so it can
 * navigate as well.
 */
package pl.daltevo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RowerNavHost() }
    }
}

@Composable
fun RowerNavHost() {
    val nav = rememberNavController()
    // Turning the back stack into Compose state makes the bar recompose and move the highlight
    // whenever navigation changes the current route.
    val backStack by nav.currentBackStackEntryAsState()
    // Null until the graph has a destination, and then no item shows as selected.
    val current = backStack?.destination?.route

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Popping up to planner keeps the stack at planner plus at most one tab, so Back
                // from any tab returns to planner; launchSingleTop stops a repeat tap from
                // stacking a second copy.
                NavigationBarItem(
                    selected = current == "planner",
                    onClick = { nav.navigate("planner") { popUpTo("planner"); launchSingleTop = true } },
                    icon = { Icon(Icons.Default.Map, null) },
                    label = { Text("Plan") }
                )
                NavigationBarItem(
                    selected = current == "roundtrip",
                    onClick = { nav.navigate("roundtrip") { popUpTo("planner"); launchSingleTop = true } },
                    icon = { Icon(Icons.AutoMirrored.Filled.DirectionsBike, null) },
                    label = { Text("Rundtur") }
                )
                NavigationBarItem(
                    selected = current == "saved",
                    onClick = { nav.navigate("saved") { popUpTo("planner"); launchSingleTop = true } },
                    icon = { Icon(Icons.Default.List, null) },
                    label = { Text("Sparade") }
                )
            }
        }
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = "planner",
            // The Scaffold's inner padding is applied once, on the NavHost.
            modifier = Modifier.padding(padding)
        ) {
            // These route strings must match the bar's selected checks and navigate calls, or an
            // item never highlights.
            composable("planner") { PlannerFlow(nav) }
            composable("roundtrip") { RoundTripFlow(nav) }
            composable("saved") { SavedRoutesFlow(nav) }
        }
    }
}
