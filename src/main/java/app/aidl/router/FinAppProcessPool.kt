/*
 * Tracks this app's FinApp processes, keyed by app id, and finishes or kills their tasks and
 * processes. Entries arrive through addFinAppProcess, which also records the current app id and
 * evicts older entries on the same pid. Entries are then looked up, re-keyed or removed, and a
 * lookup confirms the pid is still running and prunes the entry if it is not. The kill methods
 * finish matching app tasks before killing processes, then drop the map entries. A round-robin
 * counter, reset by syncFinAppProcesses from the number of running FinApp processes, picks the
 * next AppHome activity class name.
 */
package app.aidl.router

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import app.log.Logger
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity

object FinAppProcessPool {
    /**
     * Keyed by appId, so each app id maps to at most one process entry.
     */
    val finAppProcessMap: HashMap<String, FinAppProcess> = hashMapOf()

    private var currentAppId: String? = null

    @Volatile
    var roundRobinIndex = 0

    fun getCurrentAppId(): String? {
        return currentAppId
    }

    fun setCurrentAppId(currentAppId: String) {
        this.currentAppId = currentAppId
        Logger.log("setCurrentAppId : ", currentAppId, "FinAppProcessPool")
    }

    /**
     * Unlike addFinAppProcess, this replaces the entry without evicting other keys on the same
     * pid, without changing currentAppId and without notifying the router.
     */
    fun updateFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppProcessPool", "updateFinAppProcess : $finAppProcess")
        finAppProcessMap[finAppProcess.appId] = finAppProcess
    }

    fun addFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppProcessPool", "addFinAppProcess : $finAppProcess")
        currentAppId = finAppProcess.appId
        // filter builds a new map, so removing keys from finAppProcessMap inside forEach does not
        // modify the collection being iterated.
        finAppProcessMap
                .filter { it.value.processId == finAppProcess.processId }
                .forEach { finAppProcessMap.remove(it.key) }
        finAppProcessMap[finAppProcess.appId] = finAppProcess
        FinAppAidlRouter.onProcessAvailable(finAppProcess)
    }

    fun removeFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppProcessPool", "removeFinAppProcess : $finAppProcess")
        // Removal happens only when the stored entry has the same pid, task, activity and app id,
        // so a late remove for an earlier process cannot drop a newer registration of the same app
        // id. The appType, version and md5 fields are not compared.
        finAppProcessMap[finAppProcess.appId].let {
            if (it != null &&
                    it.processId == finAppProcess.processId &&
                    it.taskId == finAppProcess.taskId &&
                    it.activityName == finAppProcess.activityName &&
                    it.appId == finAppProcess.appId) {
                finAppProcessMap.remove(finAppProcess.appId)
            }
        }
    }

    fun getFinAppProcess(appId: String): FinAppProcess? {
        FinAppTrace.d("FinAppProcessPool", "getFinAppProcess appId :$appId, ${finAppProcessMap}")
        val finAppProcess = finAppProcessMap[appId]
        if (finAppProcess != null) {
            // Without an application context, the entry is neither checked nor removed, and null
            // is returned.
            val context = FinAppClient.application
            if (context != null) {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // An entry whose pid is not among the running processes is treated as dead and
                // pruned from the map.
                val isExist = activityManager?.runningAppProcesses?.any { it.pid == finAppProcess.processId }
                if (isExist == true) {
                    return finAppProcess
                }
                FinAppTrace.d("FinAppProcessPool", "getFinAppProcess :$finAppProcess is not exist")
                finAppProcessMap.remove(appId)
            }
        }
        return null
    }

    fun getFinAppProcesses(): List<FinAppProcess> {
        return finAppProcessMap.values.toList()
    }

    fun killAllFinAppProcesses() {
        val context = FinAppClient.application
        if (context != null) {
            // Task ids are captured before the map is cleared at the end.
            val taskIds = finAppProcessMap.values.map { it.taskId }
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Each task's taskInfo read is guarded on its own, so one failure skips only
                    // that task, while the outer catch covers the appTasks call itself.
                    activityManager.appTasks
                            .filter {
                                try {
                                    taskIds.contains(it.taskInfo.id)
                                } catch (e: Exception) {
                                    Log.e("FinAppProcessPool", "killAllFinAppProcesses", e)
                                    false
                                }
                            }
                            .forEach { it.finishAndRemoveTask() }
                } catch (e: Exception) {
                    Log.e("FinAppProcessPool", "killAllFinAppProcesses", e)
                }
            }
            // Processes are matched by name, so FinApp processes missing from the map are killed
            // as well.
            activityManager.runningAppProcesses
                    ?.filter { FinAppProcess.CREATOR.isFinAppProcessName(it.processName) }
                    ?.forEach { Process.killProcess(it.pid) }

            finAppProcessMap.clear()
        }
    }

    fun killFinAppProcess(appId: String) {
        // Going through getFinAppProcess means a dead pid is pruned first and nothing is killed
        // for it.
        val process = getFinAppProcess(appId)
        if (process != null) {
            val context = FinAppClient.application
            if (context != null) {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        activityManager.appTasks
                                .firstOrNull {
                                    try {
                                        process.taskId == it.taskInfo.id
                                    } catch (e: Exception) {
                                        Log.e("FinAppProcessPool", "killFinAppProcess", e)
                                        false
                                    }
                                }
                                ?.finishAndRemoveTask()
                    } catch (e: Exception) {
                        Log.e("FinAppProcessPool", "killFinAppProcess", e)
                    }
                }
                // The task is finished before the process is killed; below Lollipop only the kill
                // happens.
                Process.killProcess(process.processId)
                finAppProcessMap.remove(process.appId)
            }
        }
    }

    fun getAppTaskByActivityName(context: Context, activityName: String): ActivityManager.AppTask? {
        FinAppTrace.d("FinAppProcessPool", "getAppTaskByActivityName activityName :$activityName, $finAppProcessMap")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null
        // This is a substring match on the stored activity name, and with several matches the
        // first in HashMap iteration order wins, which is not defined.
        val process = finAppProcessMap.values.firstOrNull { it.activityName.contains(activityName) }
        if (process == null) return null
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return activityManager.appTasks.firstOrNull { it.taskInfo.id == process.taskId }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns FinAppHomeActivity's name followed by $AppHome and the index, so index 2 gives
     * ...FinAppHomeActivity$AppHome2. An index at or past count falls back to the round-robin
     * choice.
     */
    fun getAppHomeName(index: Int, count: Int): String {
        return if (index < count) {
            FinAppHomeActivity::class.java.name + "\$AppHome" + index
        } else {
            nextAppHomeName(count)
        }
    }

    fun nextAppHomeName(count: Int): String {
        // count must be positive because it is the modulus. For example, roundRobinIndex 5 with
        // count 3 picks index 2 and leaves the counter at 6.
        val index = roundRobinIndex % count
        roundRobinIndex++
        return getAppHomeName(index, count)
    }

    fun syncFinAppProcesses(application: Application) {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                activityManager.appTasks
                        .filter {
                            try {
                                // a task id of -1 means the task is no longer running
                                it.taskInfo.id == -1
                            } catch (e: Exception) {
                                Log.e("FinAppProcessPool", "syncFinAppProcesses", e)
                                false
                            }
                        }
                        .forEach { it.finishAndRemoveTask() }
            } catch (e: Exception) {
                Log.e("FinAppProcessPool", "syncFinAppProcesses", e)
            }
        }
        activityManager.runningAppProcesses?.let { list ->
            roundRobinIndex = list.filter { FinAppProcess.CREATOR.isFinAppProcessName(it.processName) }.size
        }
    }

    fun finishActivity(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the activity is not finished here, and only the process is killed.
            activity.finishAndRemoveTask()
        }
        // The kill is posted 100 ms later on the main looper, so the finish request is issued
        // before this process ends.
        Handler(Looper.getMainLooper()).postDelayed({
            Process.killProcess(Process.myPid())
        }, 100L)
    }

    fun changeAppId(appId: String, newAppId: String) {
        // Blank ids, an unchanged id or an app id with no entry all leave the map untouched.
        if (appId.isBlank()) {
            return
        }
        if (newAppId.isBlank()) {
            return
        }
        if (newAppId == appId) {
            return
        }
        val finAppProcess = finAppProcessMap[appId]
        if (finAppProcess != null) {
            val newFinAppProcess = FinAppProcess(
                    finAppProcess.processId,
                    finAppProcess.taskId,
                    finAppProcess.activityName,
                    newAppId,
                    finAppProcess.appType,
                    finAppProcess.appVersion,
                    finAppProcess.appMd5
            )
            // The new key is written before the old one is removed, and any entry already under
            // newAppId is overwritten.
            finAppProcessMap[newAppId] = newFinAppProcess
            finAppProcessMap.remove(appId)
        }
    }

}
