package com.obleria.phone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

data class PointerMotion(val dx: Int, val dy: Int, val wheel: Int)

/**
 * Queues cursor motion and clicks in order for one worker coroutine. Motion queued back to back is
 * summed into one motion and sent in steps that fit a mouse report (±127); motion is only queued
 * and sent while connected, and a failed send drops everything still queued.
 */
class PointerDispatcher(
    private val scope: CoroutineScope,
    private val isConnected: () -> Boolean,
    private val sendMotion: suspend (PointerMotion) -> Boolean,
    private val sendClick: suspend (Boolean) -> Unit,
) {
    /** PointerMotion, or a click as its `right` flag. */
    private val queue = ArrayDeque<Any>()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var worker: Job? = null

    fun move(dx: Int, dy: Int, wheel: Int) {
        if (!isConnected() || (dx == 0 && dy == 0 && wheel == 0)) return
        synchronized(queue) {
            val last = queue.lastOrNull()
            if (last is PointerMotion) queue[queue.lastIndex] = PointerMotion(last.dx + dx, last.dy + dy, last.wheel + wheel)
            else queue.addLast(PointerMotion(dx, dy, wheel))
        }
        signal()
    }

    fun click(right: Boolean) {
        synchronized(queue) { queue.addLast(right) }
        signal()
    }

    fun cancel() {
        synchronized(queue) { queue.clear() }
        worker?.cancel()
        worker = null
    }

    private fun signal() {
        if (worker?.isActive != true) worker = scope.launch { for (ignored in wake) drain() }
        wake.trySend(Unit)
    }

    private suspend fun drain() {
        while (true) {
            when (val next = take() ?: return) {
                is PointerMotion -> if (isConnected() && !sendMotion(next)) {
                    synchronized(queue) { queue.clear() }
                    return
                }
                else -> sendClick(next as Boolean)
            }
        }
    }

    /** The next event; a motion too large for one report leaves its rest at the head of the queue. */
    private fun take(): Any? = synchronized(queue) {
        val head = queue.removeFirstOrNull()
        if (head !is PointerMotion) return head
        val step = PointerMotion(head.dx.coerceIn(-127, 127), head.dy.coerceIn(-127, 127), head.wheel.coerceIn(-127, 127))
        if (step != head) queue.addFirst(PointerMotion(head.dx - step.dx, head.dy - step.dy, head.wheel - step.wheel))
        step
    }
}
