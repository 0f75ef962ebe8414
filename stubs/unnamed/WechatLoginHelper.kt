// Stand-in for WeChat sign-in: the user agrees at once and the sign-in's code goes to appViewModel().wechatAuthCode.
package unnamed

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.jingling.common.app.appViewModel
import java.util.UUID

class WechatLoginHelper private constructor() {
    fun login(activity: Activity?) {
        Handler(Looper.getMainLooper()).post { appViewModel().wechatAuthCode.value = "wx-" + UUID.randomUUID() }
    }

    companion object {
        private val helper = WechatLoginHelper()
        fun getInstance() = helper
    }
}
