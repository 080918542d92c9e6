/*
 * Runs a command at a fixed rate until it has run counterLimit times, then shuts the scheduler
 * down and runs an optional finish action. Each run increments a shared counter and passes its
 * value and the scheduler to the command, which can shut the scheduler down early itself. With
 * onMainThread, both the command and the finish action are posted to mainHandler. The scheduler is
 * returned so callers can stop it.
 */
package app.task

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object SchedulerUtil {
    /**
     *
     * @param command Long 为从scheduler启动开始算起的 counter，ScheduledExecutorService 为当前的 scheduler 本身
     */
    fun schedule(
        command: (Long, ScheduledExecutorService) -> Unit,
        finishWithAction: (() -> Unit)?,
        counterLimit: Long,
        initialDelay: Long,
        period: Long,
        timeUnit: TimeUnit = TimeUnit.MILLISECONDS,
        onMainThread: Boolean = false,
        scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    ): ScheduledExecutorService {
        // The first run sees 1. With counterLimit 3, runs see 1, 2 and 3, and the third shuts the
        // scheduler down. A limit of 1 or less stops after the first run.
        val counter = AtomicLong(0)
        scheduler.scheduleAtFixedRate(
            PeriodicTask(
                counter,
                onMainThread,
                command,
                scheduler,
                counterLimit,
                finishWithAction
            ),
            initialDelay, period, timeUnit
        )
        return scheduler
    }

    /**
     * One instance serves every run of a schedule call, so the counter and limit carry across
     * runs.
     */
    private class PeriodicTask(
        private val counter: AtomicLong,
        private val onMainThread: Boolean,
        private val command: (Long, ScheduledExecutorService) -> Unit,
        private val scheduler: ScheduledExecutorService,
        private val counterLimit: Long,
        private val finishWithAction: (() -> Unit)?
    ) : Runnable {
        override fun run() {
            // 每隔一个时间执行一次
            counter.incrementAndGet()
            if (onMainThread) {
                // The posted block reads the counter when it runs, not when it is posted, so a
                // later run's increment can show up first.
                mainHandler.post {
                    command(counter.get(), scheduler)
                }
            } else {
                command(counter.get(), scheduler)
            }
            // 当执行次数达到阈值时
            if (counter.get() >= counterLimit) {
                // 关闭定时任务调度器
                scheduler.shutdown()
                // shutdown stops further periodic runs. On the main thread, the finish action is
                // queued behind the last posted command.
                finishWithAction?.let {
                    if (onMainThread) {
                        mainHandler.post {
                            it()
                        }
                    } else {
                        it()
                    }
                }
            }
        }
    }
}
