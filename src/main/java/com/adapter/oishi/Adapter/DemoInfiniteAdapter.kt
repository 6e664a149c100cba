package com.adapter.oishi.Adapter

import adapter.com.extention.SinglerClick
import adapter.com.extention.loadImage
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.adapter.oishi.Model.BannerModel
import com.adapter.oishi.R
import com.asksira.loopingviewpager.LoopingPagerAdapter

/**
 * The pages of the rewards-home banner pager: one image per BannerModel. A tap on a page hands
 * that banner to the listener, which opens its target (url, page or webview).
 */
class DemoInfiniteAdapter(context: Context, itemList: ArrayList<BannerModel>, isInfinite: Boolean) :
    LoopingPagerAdapter<BannerModel>(context, itemList, isInfinite) {

    interface AdapterListener {
        fun gotoTarget(bannerModel: BannerModel)
    }

    private var adapterListener: AdapterListener? = null

    fun setAdapterListener(listener: AdapterListener) {
        adapterListener = listener
    }

    override fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View {
        return LayoutInflater.from(container.context).inflate(R.layout.item_banner, container, false)
    }

    override fun bindView(convertView: View, listPosition: Int, viewType: Int) {
        val bannerModel = itemList[listPosition]
        val ivBanner = convertView.findViewById<ImageView>(R.id.ivBanner)
        // The large asset fills the pager; the thumbnail stands in when a banner has none.
        ivBanner.loadImage(if (TextUtils.isEmpty(bannerModel.assetlarge)) bannerModel.assetthumb else bannerModel.assetlarge)
        ivBanner.contentDescription = bannerModel.titleth
        convertView.SinglerClick {
            adapterListener?.gotoTarget(bannerModel)
        }
    }
}
