/*
 * A center popup lets the viewer unlock drama episodes by watching a reward video. Tapping unlock
 * starts a video whose position, 1089, is matched again when the DpRewardEvent arrives over
 * EventBus; the view model is then told to report it. Beans posted to the view model's red
 * LiveData drive handleUnlockResult. A bean with getRedId picks the episodes and submits them
 * through unlockDrama. A bean without it passes the picked episodes to the listener and closes the
 * popup.
 */
package com.brivalio.v.show.ui.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.text.Html
import android.view.animation.AnimationUtils
import androidx.databinding.DataBindingUtil
import com.bytedance.sdk.dp.DPDrama
import com.jingling.common.app.AppConfig
import com.jingling.common.bean.BottomADParam
import com.jingling.common.bean.RewardVideoParam
import com.jingling.common.bean.drama.DramaRedBean
import com.jingling.common.event.DpRewardEvent
import com.lxj.xpopup.core.BasePopupView
import com.brivalio.v.show.R
import com.brivalio.v.show.databinding.DialogUnlockDramaBinding
import com.brivalio.v.show.viewmodel.DramaRedViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.PopupHelper
import unnamed.RewardVideoHelper
import unnamed.StatHelper
import unnamed.ThemeUtils

// 剧情解锁弹窗
@SuppressLint("ViewConstructor")
class DramaUnlockDialog(
    private val activity: Activity,
    private val drama: DPDrama?,
    private val unlockedIndexes: Set<Int>,  // 已解锁的集数，用于跳过已解锁的剧集
    private val unlockCount: Int,           // 解锁集数
    private val unlockCountDes: String,     // 解锁集数文案说明
    private val tip: String,                // 弹窗提示文案
    private val unlockSuccessListener: (DramaRedBean) -> Unit
) : BaseCenterPopup(activity) {

    companion object {
        /**
         * Holds the showing popup so show() can dismiss it before opening another.
         */
        private var currentPopup: BasePopupView? = null

        /**
         * Any earlier instance that is still showing is closed first, so currentPopup holds at
         * most one popup; the new popup is returned.
         */
        fun show(
            activity: Activity,
            drama: DPDrama?,
            unlockedIndexes: Set<Int>,
            unlockCount: Int,
            unlockCountDes: String,
            tip: String,
            unlockSuccessListener: (DramaRedBean) -> Unit
        ): BasePopupView? {
            // 如果当前存在弹窗，先关闭它
            if (currentPopup?.isShow == true) {
                currentPopup?.dismiss()
                currentPopup = null
            }
            // 创建并显示弹窗
            val builder = PopupHelper.createBuilder(activity)
            builder.isDarkTheme(ThemeUtils.isDarkTheme(activity))
            val popup = DramaUnlockDialog(activity, drama, unlockedIndexes, unlockCount, unlockCountDes, tip, unlockSuccessListener)
            // asCustom passes the builder's settings, including the dark theme set just above, to
            // the popup, so it has to run before show().
            builder.asCustom(popup)
            popup.show()
            currentPopup = popup
            return currentPopup
        }
    }

    private var binding: DialogUnlockDramaBinding? = null

    // 将解锁剧集加到这里，解锁成功后更新到服务器
    private val unlockedList = ArrayList<Int>()

    private val vm by lazy { DramaRedViewModel() }
    override fun getImplLayoutId(): Int = R.layout.dialog_unlock_drama

    // A closed popup is let go, so the static field keeps no activity alive.
    override fun onDismiss() {
        super.onDismiss()
        if (currentPopup === this) currentPopup = null
    }

    // 接收事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDpRewardEvent(event: DpRewardEvent?) {
        if (activity.isDestroyed || event == null) {
            return
        }
        // Only events carrying the position set in onUnlockClick are reported; any other reward
        // event is ignored.
        if (event.position == 1089) {
            vm.reportEvent("1", "0.9", "0", event.adEcpm, "")
        }
    }

    override fun onCreate() {
        super.onCreate()

        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The remaining setup goes through binding?, so it is skipped when binding returns null.
        binding = DataBindingUtil.bind(popupImplView)
        binding?.let {
            it.click = UnlockClickHandler()
            loadBottomAd(it.adContainer, BottomADParam(true, "解锁剧情弹窗底部", ""))
            val shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.btn_scale_anim)
            it.btnUnlock.animation = shakeAnimation
            it.hideAd = !AppConfig.instance.isVip()
        }
        // This runs after the bind above, because it writes into the bound text views.
        setHtmlTexts()
        observeUnlockResult()
    }

    private fun observeUnlockResult() {
        // The observer is tied to the popup as its lifecycle owner.
        vm.redLiveData().observe(this) { bean ->
            handleUnlockResult(bean)
        }
    }

    // 处理红包及解锁结果
    private fun handleUnlockResult(bean: DramaRedBean?) {
        if (activity.isDestroyed || bean == null) return

        if (bean.getRedId) {
            // 获取到红包ID，计算需要解锁的剧集并提交到服务器
            unlockedList.add(drama?.index ?: 1)
            // 遍历获取后续集数，跳过已解锁的集数，将未解锁的集数添加到解锁剧集列表中。
            var nextIndex = drama?.index ?: 1
            // Picks unlockCount - 1 further episodes after the current one, wrapping past total
            // back to 1 and skipping those in unlockedIndexes or already picked. Example: index 5,
            // total 6, unlockCount 3, unlocked {1} gives 5, 6, 2. Picking stops once a round of
            // total steps finds no such episode.
            picking@ for (i in 0 until unlockCount - 1) {
                var steps = 0
                while (true) {
                    // With a null drama, total is 0, so this breaks on the first check and only
                    // the current episode is submitted.
                    if (steps++ >= (drama?.total ?: 0)) break@picking
                    if (nextIndex >= (drama?.total ?: 0)) {
                        nextIndex = 1
                    } else {
                        nextIndex++
                    }
                    if (nextIndex !in unlockedIndexes && nextIndex !in unlockedList) break
                }
                unlockedList.add(nextIndex)
            }
            // The episodes are sent as one comma-joined string, for example "5,6,2"; a null ecpm
            // or red_id is sent as "" and a null drama id as "0".
            vm.unlockDrama("2", bean.adEcpm ?: "",bean.red_id ?: "","",(drama?.id ?: 0L).toString(),unlockedList.joinToString(",")
            )
        } else {
            // 解锁完成，回调结果
            bean.jiShu?.addAll(unlockedList)
            bean.unlockCount = unlockCount// 将业务需要的集数添加进去，让外面逻辑判断
            unlockSuccessListener(bean)
            // Setting null re-triggers the observer, which returns early on null, so the finished
            // bean is not delivered again.
            vm.redLiveData().value = null
            dismiss()
        }
    }

    private fun setHtmlTexts() {
        // 设置HTML格式文本
        binding?.let {
            // FROM_HTML_MODE_COMPACT needs API 24 or later.
            it.unlockCountText.text = Html.fromHtml(unlockCountDes, Html.FROM_HTML_MODE_COMPACT)
            it.tipText.text = Html.fromHtml(tip, Html.FROM_HTML_MODE_COMPACT)
        }
    }

    inner class UnlockClickHandler {
        // 激励广告-解锁
        fun onUnlockClick() {
            StatHelper.getInstance().onEvent(AppConfig.instance, "shuajuunlockpopup_click")
            val param = RewardVideoParam().also {
                it.position = 1089
                it.type = 16000
            }
            // The result returns asynchronously as a DpRewardEvent on the main thread.
            RewardVideoHelper.showRewardVideo(activity, param)
        }

        // 关闭弹窗
        fun onCloseClick() {
            dismiss()
        }
    }

}
