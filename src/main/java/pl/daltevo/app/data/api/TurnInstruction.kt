/*
 * Turn step decoded from JSON; a missing roundabout_exit field decodes as 0.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TurnInstruction(
    val idx: Int,
    val command: Int,
    @SerialName("roundabout_exit") val roundaboutExit: Int = 0
)
