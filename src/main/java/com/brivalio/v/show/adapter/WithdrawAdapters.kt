/*
 * Two list adapters for withdraw amounts, one over yuanbao items (UserYb) and one over gold items
 * (UserGold). They share the item layout and one binding helper, which formats the amount and
 * colours the selected entry.
 */
package com.brivalio.v.show.adapter

import com.brivalio.v.show.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jingling.common.model.videoshow.RedPaperModel.Result.LList.UserGold
import com.jingling.common.model.videoshow.RedPaperModel.Result.LList.UserYb

class GoldCoinAdapter : BaseQuickAdapter<UserYb, BaseViewHolder>(R.layout.item_withdraw_amount) {
    /**
     * UserYb calls the flag select and UserGold calls it isSelect; both feed the same helper.
     */
    override fun convert(holder: BaseViewHolder, item: UserYb) = holder.showAmount(item.money, item.select)
}

class RedPaperAdapter : BaseQuickAdapter<UserGold, BaseViewHolder>(R.layout.item_withdraw_amount) {
    override fun convert(holder: BaseViewHolder, item: UserGold) = holder.showAmount(item.money, item.isSelect)
}

/** The amount in yuan, the selected one in the highlight colours. */
private fun BaseViewHolder.showAmount(money: Double, selected: Boolean) {
    // money goes through Double.toString, so 1.0 shows as "1.0", not "1", and 0.3 as "0.3".
    setText(R.id.tvAmount, itemView.context.getString(R.string.wd_amount, money.toString()))
    setBackgroundResource(R.id.tvAmount, if (selected) R.color.wd_accent else R.color.wd_plain)
    // Background and text colour switch together, so a selected entry gets white text on the
    // accent colour.
    setTextColorRes(R.id.tvAmount, if (selected) android.R.color.white else R.color.wd_text)
}
