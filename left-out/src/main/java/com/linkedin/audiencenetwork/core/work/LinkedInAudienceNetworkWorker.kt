/*
 * Runs app-defined background jobs through one WorkManager worker class that hands each run to a
 * delegate chosen by a name in its input data. The scheduling helpers take a reified delegate
 * type, turn its class name into the unique work name, write that name into the request's input
 * data and tag, and enqueue the request only if it targets this dispatcher class. When WorkManager
 * later runs the request, doWork reads the name back and asks the factory for the matching
 * delegate. Scheduling and cancelling agree only because both derive the same unique name from the
 * delegate type.
 */
package com.linkedin.audiencenetwork.core.work

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

/**
 * Worker that delegates its work to the [CustomizedWorker] whose unique work name
 * is passed in its input data. If no such worker can be created, the work fails.
 */
class LinkedInAudienceNetworkWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    /**
     * Runs on the Default dispatcher; the result is failure when the factory yields no delegate or
     * the delegate's doWork yields null.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        // The factory receives this worker's own parameters, so the delegate sees the same input
        // data, including any extra keys the caller put in the data builder.
        LiWorkerFactory.createWorker(appContext, workerClassName, workerParams)?.doWork()
            ?: Result.failure()
    }

    /**
     * Set during construction, before WorkManager calls doWork. When the key is absent, the
     * fallback is passed to the factory as is.
     */
    private val workerClassName: String =
        workerParams.inputData.getString(ARGUMENT_CLASS_NAME) ?: ""

    companion object {
        /**
         * The key written by getInputDataFor and read in workerClassName; both sides must use this
         * same constant.
         */
        private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

        /**
         * Returns the name used to enqueue work for the given worker: the qualified
         * class name of the worker.
         */
        fun getUniqueWorkName(worker: KClass<out CustomizedWorker<*>>): String = worker.java.name

        /**
         * Schedules periodic execution of the [worker] under the name returned by
         * [getUniqueWorkName] and enqueues the request on WorkManager.
         *
         * The request must be built for [LinkedInAudienceNetworkWorker]. Otherwise,
         * the work is not enqueued.
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified worker : CustomizedWorker<*>> Provider<WorkManager>.scheduleWork(
            workRequest: PeriodicWorkRequest.Builder,
            workPolicy: ExistingPeriodicWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null,
        ): Flow<WorkInfo?>? {
            // The type parameter is reified, so this is the delegate's class name, which also
            // becomes the unique work name and tag.
            val uniqueWorkName = getUniqueWorkName(worker::class)
            logger.debug("LinkedIn...Worker") {
                "schedulePeriodicWork($uniqueWorkName) called > workRequest: $workRequest, workPolicy: $workPolicy"
            }
            val workManager = get()
            if (workManager == null) {
                logger.warn("LinkedIn...Worker") {
                    "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available"
                }
            } else {
                // The class-name key is written last, so it replaces any value the caller's
                // builder already held under that key.
                val w = workRequest
                    .setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                    .addTag(uniqueWorkName)
                    .build()
                // Reading workSpec needs the RestrictedApi suppression. Requests built for another
                // worker class would never reach the dispatching doWork, so they go to the
                // exception handler instead of being enqueued.
                if (LinkedInAudienceNetworkWorker::class.java.name != w.workSpec.workerClassName) {
                    exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker") {
                        "Cannot schedule work for '$uniqueWorkName' > '$workRequest' must be of type '${LinkedInAudienceNetworkWorker::class.simpleName}'"
                    }
                } else {
                    logger.debug("LinkedIn...Worker") { "schedulePeriodicWork($uniqueWorkName) > enqueued the work request..." }
                    workManager.enqueueUniquePeriodicWork(uniqueWorkName, workPolicy, w)
                    // The flow follows the id of the request just built, not the unique name.
                    return workManager.getWorkInfoByIdFlow(w.id)
                }
            }
            // Reached when no WorkManager is available, or when the class check fails and the
            // exception handler returns instead of throwing.
            return null
        }

        /**
         * Schedules a single execution of the [worker] under the name returned by
         * [getUniqueWorkName] and enqueues the request on WorkManager.
         *
         * The request must be built for [LinkedInAudienceNetworkWorker]. Otherwise,
         * the work is not enqueued.
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified worker : CustomizedWorker<*>> Provider<WorkManager>.scheduleWork(
            workRequest: OneTimeWorkRequest.Builder,
            workPolicy: ExistingWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null,
        ): Flow<WorkInfo?>? {
            val uniqueWorkName = getUniqueWorkName(worker::class)
            logger.debug("LinkedIn...Worker") {
                "scheduleOneTimeWork($uniqueWorkName) called > workRequest: $workRequest, workPolicy: $workPolicy"
            }
            val workManager = get()
            if (workManager == null) {
                logger.warn("LinkedIn...Worker") {
                    "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available"
                }
            } else {
                val w: OneTimeWorkRequest = workRequest
                    .setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                    .addTag(uniqueWorkName)
                    .build()
                // Same check as the periodic variant: only requests whose worker class is this
                // dispatcher are enqueued.
                if (LinkedInAudienceNetworkWorker::class.java.name != w.workSpec.workerClassName) {
                    exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker") {
                        "Cannot schedule work for '$uniqueWorkName' > '$workRequest' must be of type '${LinkedInAudienceNetworkWorker::class.simpleName}'"
                    }
                } else {
                    logger.debug("LinkedIn...Worker") { "scheduleOneTimeWork($uniqueWorkName) > enqueued the work request..." }
                    // One-time work uses ExistingWorkPolicy, so the caller decides how a request
                    // with the same unique name is handled.
                    workManager.enqueueUniqueWork(uniqueWorkName, workPolicy, w)
                    return workManager.getWorkInfoByIdFlow(w.id)
                }
            }
            return null
        }

        /**
         * Public because the public inline scheduling functions call it, and public inline code
         * may only reference public members. A null builder yields data holding only the
         * class-name entry.
         */
        fun getInputDataFor(uniqueWorkerName: String, dataBuilder: Data.Builder?): Data =
            (dataBuilder ?: Data.Builder())
                .putString(ARGUMENT_CLASS_NAME, uniqueWorkerName)
                .build()

        /**
         * Cancels the work enqueued for the [worker] under the name returned by
         * [getUniqueWorkName]. Errors while cancelling are logged.
         */
        inline fun <reified worker : CustomizedWorker<*>> Provider<WorkManager>.cancelWork(logger: Logger) {
            val uniqueWorkName = getUniqueWorkName(worker::class)
            logger.debug("LinkedIn...Worker") { "cancelWork($uniqueWorkName) called" }
            get()?.let { workManager ->
                try {
                    // Cancels by the unique name, so this reaches work enqueued by either
                    // scheduling variant for the same delegate type.
                    workManager.cancelUniqueWork(uniqueWorkName)
                } catch (e: Exception) {
                    // Exceptions are logged and not rethrown, so a failed cancel never reaches the
                    // caller.
                    logger.error("LinkedIn...Worker", throwable = e)
                }
            }
                ?: logger.warn("LinkedIn...Worker") {
                    "Cannot cancel work for '$uniqueWorkName' > 'WorkManager' is not available"
                }
        }
    }
}
