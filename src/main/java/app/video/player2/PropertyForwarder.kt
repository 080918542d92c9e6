/*
 * Function object that passes each name and value straight to the player's setProperty.
 */
package app.video.player2

class PropertyForwarder(private val player: PlayerInstance) : (String, Any) -> Unit {
    override fun invoke(name: String, value: Any) {
        player.setProperty(name, value)
    }
}
