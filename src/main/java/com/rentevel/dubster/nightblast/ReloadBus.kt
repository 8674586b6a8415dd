package com.rentevel.dubster.nightblast

import kotlinx.coroutines.flow.MutableSharedFlow

// Simple app-wide reload trigger to refresh UI or data after updates
object ReloadBus {
    /**
     * One buffered slot lets tryEmit succeed while a collector is busy, and late subscribers get
     * no replay.
     */
    val reload: MutableSharedFlow<Unit> = MutableSharedFlow(extraBufferCapacity = 1)
}
