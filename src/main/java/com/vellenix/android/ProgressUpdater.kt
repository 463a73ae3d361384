/*
 * Accepts progress states as a function and posts each to activity.main, which updates the bar,
 * percent label, status text and surface message.
 */
package com.vellenix.android

import progress.ProgressState

internal class ProgressUpdater(
    private val activity: GamePlayerActivity
) : (ProgressState) -> Unit {
    override fun invoke(value: ProgressState) {
        onProgress(value)
    }

    fun onProgress(state: ProgressState) {
        activity.main.post {
            updateProgress(activity, state)
        }
    }

    private fun updateProgress(activity: GamePlayerActivity, state: ProgressState) {
        // Posted work can run after teardown, so nothing is touched once destroyed is set.
        if (activity.destroyed) {
            return
        }
        // Clamped to 0..100, so 130 shows as 100 and -5 as 0.
        activity.progress.setProgress(state.progress.coerceIn(0, 100))
        activity.percentView.setText("${state.progress.coerceIn(0, 100)}%")
        activity.statusView.setText(state.message)
        activity.nativeSurface?.setMessage(state.message)
    }
}
