package com.seldaro.ai.ui.screens

/**
 * Holds the ETA in seconds that is currently displayed; -1 when none.
 */
internal class EtaSmoother {
    /**
     * -1 is the sentinel for no ETA, so zero is a real displayed value.
     */
    var displayedSec: Long = -1
}
