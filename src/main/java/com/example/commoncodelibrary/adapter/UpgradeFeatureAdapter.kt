package com.example.commoncodelibrary.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.commoncodelibrary.databinding.IntroViewBinding
import com.example.commoncodelibrary.interfaces.SelectionListener
import com.example.commoncodelibrary.model.PremiumFeatureIntroPojo

/**
 * Free-versus-premium table on the pager's first page. Feature N has the title of pager page N + 1
 * (page 0 is this table), so tapping a row opens that feature's page.
 */
class UpgradeFeatureAdapter(
    private val activity: Activity,
    private val features: ArrayList<PremiumFeatureIntroPojo>,
    private val listener: SelectionListener
) : RecyclerView.Adapter<UpgradeFeatureAdapter.IntroViewHolder>() {

    class IntroViewHolder(val binding: IntroViewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        IntroViewHolder(IntroViewBinding.inflate(activity.layoutInflater, parent, false))

    override fun getItemCount(): Int = features.size

    override fun onBindViewHolder(holder: IntroViewHolder, position: Int) {
        val item = features[position]
        holder.binding.titleText.text = item.title
        holder.binding.freeText.text = item.free
        holder.binding.premiumText.text = item.premium
        // A column's icon shows only where that version has the feature.
        holder.binding.freeIcon.visibility = if (item.free == "free") View.VISIBLE else View.INVISIBLE
        holder.binding.premiumIcon.visibility = if (item.premium == "premium") View.VISIBLE else View.INVISIBLE
        holder.binding.root.setOnClickListener { listener.onItemSelected(position + 1) }
    }
}
