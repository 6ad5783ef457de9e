/*
 * Receives results from the WeChat app for the share bridge. onCreate and onNewIntent hand the
 * incoming intent to an IWXAPI, which calls onReq or onResp back on this activity. Responses go to
 * WechatShareBridgeModule.resolvePending, and the activity finishes after each callback or when an
 * intent is not handled.
 */
package cn.pelsabex.english.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cn.pelsabex.english.WechatShareBridgeModule

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    private fun handleWechatIntent(targetIntent: Intent): Boolean {
        // A null api and an intent the SDK does not handle both count as unhandled, so the
        // activity closes instead of staying open with nothing to show.
        val handled = api?.handleIntent(targetIntent, this) ?: false
        if (!handled) {
            finish()
        }
        return handled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(
            this,
            WechatShareBridgeModule.getLastAppId(),
            true
        )
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleWechatIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // Hand the result code back to the pending share request.
        WechatShareBridgeModule.resolvePending(resp?.errCode ?: BaseResp.ErrCode.ERR_COMM, resp?.errStr)
        finish()
    }
}
