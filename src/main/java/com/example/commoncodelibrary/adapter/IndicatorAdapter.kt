package com.example.commoncodelibrary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.commoncodelibrary.databinding.UpgradeAdapterViewBinding
import com.example.commoncodelibrary.fragment.UpgradeFeaturesFragment
import com.example.commoncodelibrary.interfaces.SelectionListener

/** Page numbers under the plans pager; the page shown is marked, and a tap opens its page. */
class IndicatorAdapter(
    private val context: Context,
    private val count: Int,
    private val listener: SelectionListener
) : RecyclerView.Adapter<IndicatorAdapter.NumberViewHolder>() {

    class NumberViewHolder(val binding: UpgradeAdapterViewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        NumberViewHolder(UpgradeAdapterViewBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = count

    override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
        val selected = position == UpgradeFeaturesFragment.getSelectedPage()
        holder.binding.tvNumber.text = (position + 1).toString()
        holder.binding.tvNumber.alpha = if (selected) 1f else 0.5f
        holder.binding.rootLayout.setOnClickListener { listener.onItemSelected(position) }
    }
}
