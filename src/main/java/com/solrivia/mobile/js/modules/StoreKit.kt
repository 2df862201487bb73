package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.scene.BidExtSkadn

/**
 * 定义 StoreKit 功能的接口，用于跟踪展示和处理商店页面交互。
 */
interface StoreKit {
    /**
     * 记录广告展示事件。
     *
     * @param params 包含 SKAdNetwork 所需的参数。
     */
    fun trackImpression(params: BidExtSkadn)

    /**
     * 展示应用商店的产品页面。
     *
     * @param params 包含 SKAdNetwork 所需的参数。
     */
    fun showProductPage(params: BidExtSkadn)

    /**
     * 展示应用商店的浮层。
     *
     * @param params 包含 SKAdNetwork 所需的参数。
     */
    fun showOverlay(params: BidExtSkadn)

    /**
     * 关闭或隐藏应用商店产品页面。
     */
    fun dismissProductPage()

    /**
     * 关闭应用商店浮层。
     */
    fun dismissOverlay()
}
