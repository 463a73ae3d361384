package progress

/** A step of the emulator screen's preparation: percent done and the text shown for it. */
data class ProgressState(val progress: Int, val message: String)
