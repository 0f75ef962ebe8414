/*
 * Gathers small app-wide helpers: popup builders, theme and status-bar handling, main-thread
 * posting, a click debouncer, preferences, a message dialog, and server-backed settings and
 * statistics. The networked helpers go through Api, so their callbacks land on the main thread.
 */
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.jingling.common.app.AppConfig
import com.jingling.common.network.Api
import com.lxj.xpopup.XPopup

object PopupHelper {
    fun createBuilder(activity: Activity) = XPopup.Builder(activity)
}

object ThemeUtils {
    fun isDarkTheme(activity: Activity) =
        activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

/** The app's settings from the server (app/config), loaded at start. */
class AppConfigBean(val auto_jump_time: Int = 0)

object AppConfigHolder {
    var config: AppConfigBean? = null

    /**
     * config stays null until the answer arrives. A failure leaves it unchanged and only shows
     * Api's default toast.
     */
    fun load() = Api.post<AppConfigBean>("app/config") { config = it }
}

object ClickUtils {
    private var last = -1000L

    /** False for a second click within 500 ms. */
    fun canClick(): Boolean {
        val now = SystemClock.uptimeMillis()
        // With last at 1000, a call at 1300 gives 300, inside the window, so it is refused and
        // last is kept. A call at 1600 gives 600 and passes. The starting -1000 lets the first
        // click through.
        if (now - last in 0..499) return false
        last = now
        return true
    }
}

data class RequestFailure(val errorMessage: String, val requestType: Int)

object ScreenUtils {
    /**
     * A null context gives 0 rather than throwing.
     */
    fun getScreenWidth(context: Context?) = context?.resources?.displayMetrics?.widthPixels ?: 0
    fun getScreenHeight(context: Context?) = context?.resources?.displayMetrics?.heightPixels ?: 0
}

object StatusBarUtil {
    fun transparentWindow(window: Window?) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.statusBarColor = Color.TRANSPARENT
    }

    fun transparentStatusBar(activity: Activity) = transparentWindow(activity.window)

    /** Dark status bar text on a light theme. */
    fun adjustStatusBarText(activity: Activity?) {
        val decor = activity?.window?.decorView ?: return
        // Assigning the whole flag value replaces any other system UI flags already on the decor
        // view.
        decor.systemUiVisibility = if (ThemeUtils.isDarkTheme(activity)) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}

abstract class TaskRunnable : Runnable

object TaskUtils {
    private val main = Handler(Looper.getMainLooper())
    fun post(task: Runnable) = main.post(task)
    fun postDelayed(task: Runnable, delay: Long) = main.postDelayed(task, delay)
}

object TimeUtils {
    fun getCurrentTime() = System.currentTimeMillis()
}

object Logger {
    fun d(tag: String, msg: String) = Log.d(tag, msg)
}

object SpUtil {
    /**
     * A getter, so the preferences are looked up on every access.
     */
    private val sp get() = AppConfig.instance.getSharedPreferences("app", Context.MODE_PRIVATE)
    fun getBoolean(key: String) = sp.getBoolean(key, false)
    fun put(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
}

class DialogHelper private constructor() {
    fun showMessageDialog(msg: String?, activity: Activity?) {
        // No dialog appears for a missing or finishing activity.
        if (activity == null || activity.isFinishing) return
        AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("确定", null).show()
    }

    companion object {
        private val instance = DialogHelper()
        fun getInstance() = instance
    }
}

/** Event statistics: each event is counted on the server. */
class StatHelper private constructor() {
    fun onEvent(context: Context, id: String) {
        Logger.d("StatHelper", "${context.packageName} $id")
        // The empty fail swallows errors, so statistics never toast; the returned data is ignored.
        Api.post<Any?>("stat/event", "id" to id, fail = {}) {}
    }

    companion object {
        private val instance = StatHelper()
        fun getInstance() = instance
    }
}
