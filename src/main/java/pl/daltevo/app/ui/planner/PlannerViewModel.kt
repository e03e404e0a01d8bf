package pl.daltevo.app.ui.planner

/** Próg wykrycia zjazdu z trasy w metrach. */
private const val OFF_ROUTE_M = 60.0

/** Formatuje czas przejazdu: [asHours] = „h min", inaczej same minuty. */
fun formatDuration(seconds: Int, asHours: Boolean): String {
    val totalMin = (seconds + 30) / 60
    if (!asHours) return "$totalMin min"
    val h = totalMin / 60
    val m = totalMin % 60
    return (if (h > 0) "$h h " else "") + "$m min"
}
