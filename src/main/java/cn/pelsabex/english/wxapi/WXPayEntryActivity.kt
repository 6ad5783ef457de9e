/*
 * Receives payment results from the WeChat app. The intent from onCreate or onNewIntent goes to an
 * IWXAPI created with WechatPayBridgeModule.getLastAppId(), which dispatches to onReq or onResp here.
 * The response code and message settle the pending request in WechatPayBridgeModule before the
 * activity finishes.
 */
package cn.pelsabex.english.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cn.pelsabex.english.WechatPayBridgeModule

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    private fun handleWechatIntent(targetIntent: Intent): Boolean {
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
            WechatPayBridgeModule.getLastAppId(),
            true
        )
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent pointing at the newest delivery.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A null response still resolves the pending request, with code -1 and a null message.
        WechatPayBridgeModule.resolvePending(resp?.errCode ?: BaseResp.ErrCode.ERR_COMM, resp?.errStr)
        finish()
    }
}
