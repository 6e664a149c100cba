package com.adapter.oishi.Auction

import com.adapter.oishi.Model.AuctionModel

/**
 * Contract of one auction row in the prizes list: the presenter picks the state the row shows.
 */
interface IAuctionAdapter {

    interface AuctionAdapterView {
        fun validBegin(auctionModel: AuctionModel)
        fun waiting(auctionModel: AuctionModel)
        fun onProgress(auctionModel: AuctionModel)
        fun validEnd(auctionModel: AuctionModel)
        fun auctionEnd(auctionModel: AuctionModel)
        fun auctionFinish(auctionModel: AuctionModel)
    }

    interface AuctionAdapterPresenter {
        fun checkStatus(auctionModel: AuctionModel)
    }
}
