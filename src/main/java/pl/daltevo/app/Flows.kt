package pl.daltevo.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import pl.daltevo.app.ui.planner.PlannerScreen
import pl.daltevo.app.ui.roundtrip.RoundTripScreen
import pl.daltevo.app.ui.saved.SavedRoutesScreen

/** Zakładki dolnego paska; nawigację między nimi prowadzi pasek w [RowerNavHost]. */
@Composable
fun PlannerFlow(nav: NavController) = PlannerScreen()

@Composable
fun RoundTripFlow(nav: NavController) = RoundTripScreen()

@Composable
fun SavedRoutesFlow(nav: NavController) = SavedRoutesScreen()
