package com.example.commoncodelibrary.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.commoncodelibrary.databinding.MoreAppsListBinding
import com.example.commoncodelibrary.model.MoreAppsModel
import com.example.commoncodelibrary.utils.AppHelper

/**
 * One row per app; the group label shows only on the entry that carries it. A tap opens the app's
 * store page (type 1) or download page (type 3); the watch button plays its tutorial video.
 */
class MoreAppsAdapter(
    private val context: Context,
    private val items: MutableList<MoreAppsModel>
) : RecyclerView.Adapter<MoreAppsAdapter.ViewHolder>() {

    class ViewHolder(val binding: MoreAppsListBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(MoreAppsListBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.run {
            productNameText.text = item.label
            productNameText.visibility = if (item.label == "null") View.GONE else View.VISIBLE
            productTitleText.text = item.title
            productImage.setImageResource(item.icon)
            productDescText.text = item.description
            productLayout.setOnClickListener { openStore(item) }
            detailsButton.setOnClickListener { openStore(item) }
            watchButton.visibility = if (item.videoUrl.isEmpty()) View.GONE else View.VISIBLE
            watchButton.setOnClickListener { AppHelper.openTutorial(context, item.videoUrl) }
        }
    }

    private fun openStore(item: MoreAppsModel) {
        if (item.type != 1) {
            open(item.link)
            return
        }
        // The market URI needs the store app; the web page is the fallback.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${item.link}")))
        } catch (e: ActivityNotFoundException) {
            open("https://play.google.com/store/apps/details?id=${item.link}")
        }
    }

    private fun open(link: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
        }
    }
}
