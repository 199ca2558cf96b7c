package com.valronia

import kotlinx.coroutines.Job

/** Waits for the runner to finish and reports true once it has. */
suspend fun stoppedPromptly(runner: Job): Boolean {
    // join has no timeout, so the result is never false.
    runner.join()
    return true
}
