package app.player.manager

/**
 * Action of the media notification's play and pause broadcasts; the extra of the same name holds
 * the code.
 */
const val ACTION_REMOTE_CONTROL = "com.syvonix.lib.applet.media.video.REMOTE_CONTROL"

/**
 * These are the values of the extra; any other value is neither play nor pause.
 */
const val CODE_PLAY = 1

const val CODE_PAUSE = 2
