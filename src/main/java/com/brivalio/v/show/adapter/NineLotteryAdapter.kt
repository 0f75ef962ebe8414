/*
 * Shows each lottery cell as a text view with its name, coloured by its isSelect flag. The list is
 * read on every bind, so once isSelect changes, rebinding a cell moves the highlight without
 * replacing the list.
 */
package com.brivalio.v.show.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivalio.v.show.R
import com.jingling.common.bean.LotteryData

/** The lottery's cells; the selected one is coloured. */
class NineLotteryAdapter(private val context: Context?, private val list: List<LotteryData>) :
    RecyclerView.Adapter<NineLotteryAdapter.Holder>() {
    /**
     * The item layout's root must itself be the TextView, as the cast in onCreateViewHolder
     * requires.
     */
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * A null context falls back to the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context ?: parent.context).inflate(R.layout.item_nine_lottery, parent, false) as TextView)

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = list[position].name
        holder.text.setBackgroundResource(if (list[position].isSelect) R.color.lottery_selected else R.color.lottery_cell)
    }
}
