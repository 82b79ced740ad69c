package shop.vybz.merchant.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.alerts.AlertsRepository
import shop.vybz.merchant.core.alerts.DataAlertsStateStore
import shop.vybz.merchant.core.alerts.NotificationAlertPoster
import shop.vybz.merchant.core.merchant.RetrofitMerchantApi

// Periodic background poll for merchant alerts. It owns no parsing, diffing,
// or persistence logic of its own and delegates to AlertsRepository.poll().
class AlertsWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val apiClient = MerchantGraph.apiClient(applicationContext)
        // Nothing to poll without a session. In a process started for this work, the saved session
        // is still only on disk.
        if (apiClient.sessions.current == null && apiClient.sessions.restore() == null) return Result.success()

        val poster = NotificationAlertPoster(applicationContext)

        // A failed poll is retried.
        val events = try {
            AlertsRepository(RetrofitMerchantApi(apiClient.api), DataAlertsStateStore(applicationContext)).poll()
        } catch (e: Exception) {
            // WorkManager's backoff policy delays the retry.
            return Result.retry()
        }

        return try {
            poster.post(events)
            Result.success()
        } catch (e: Exception) {
            // A failed notification post is retried as well.
            Result.retry()
        }
    }

    companion object {
        /**
         * WorkManager persists unique work under this name, so renaming it would leave already
         * enqueued polls running and out of reach of cancel().
         */
        private const val WORK_NAME = "merchant_alerts_poll"

        // Idempotent: KEEP leaves an already scheduled poll in place.
        fun schedule(context: Context) {
            // The channel is created before scheduling so a notification from the first run has a
            // channel to post to.
            NotificationAlertPoster.ensureChannel(context)
            // 15 minutes is WorkManager's minimum periodic interval; a shorter value would be
            // raised to it.
            val request = PeriodicWorkRequest.Builder(AlertsWorker::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
