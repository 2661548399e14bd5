/*
 * Acts as a function taking a collector: each invoke starts a new collection of the upstream flow
 * and relays its emissions to the downstream collector through runOnScheduler.
 */
package com.renlarix.videoplayer.endcard

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.FlowCollector

// Re-emits every value of the upstream flow on the given scheduler.
class RunOnSchedulerFunction(
    private val upstream: Flow<String>,
    private val scheduler: Schedulers
) : (FlowCollector<String>) -> Unit {

    override fun invoke(downstream: FlowCollector<String>) {
        upstream.collect(object : FlowCollector<String> {
            override fun emit(value: Either<Throwable, String>) {
                // Errors arrive as Either values too, so failures reach downstream on the same
                // scheduler as successes.
                runOnScheduler(scheduler) { downstream.emit(value) }
            }
        })
    }
}
