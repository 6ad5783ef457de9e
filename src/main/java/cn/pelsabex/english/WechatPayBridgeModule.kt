/*
 * Bridges WeChat payment to React Native. pay rejects overlapping calls and checks the seven
 * required fields. It then registers the app id and hands a PayReq to the SDK, parking the JS
 * promise in companion state. resolvePending later builds a result map, stores it for
 * consumeLastPayResult, emits a WechatPayResult event while the React instance is active, and
 * resolves the parked promise. The pending promise, last app id, stored result and context
 * reference are shared by every instance, while each instance keeps its own SDK handle.
 */
package cn.pelsabex.english

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付 React Native 桥接模块（Android）。
 *
 * 支付回调通过 resolvePending() 写入结果：
 * - 使用持有的 ReactApplicationContext 引用直接向 JS 推送事件；
 * - 同时 resolve pending Promise；
 * - 结果另行暂存，供 consumeLastPayResult() 主动拉取。
 */
class WechatPayBridgeModule(
  private val appContext: ReactApplicationContext
) : ReactContextBaseJavaModule(appContext) {

  override fun getName(): String = "WechatPayBridge"

  /**
   * Publishes this instance's context to the shared reference so resolvePending, which runs
   * without an instance, can emit events.
   */
  override fun initialize() {
    super.initialize()
    reactContextRef = appContext
  }

  override fun onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy()
    // 实例销毁时清除引用。
    // 仅在持有的仍是自身引用时才清除，避免覆写新实例的引用。
    if (reactContextRef === appContext) {
      reactContextRef = null
    }
  }

  /**
   * Created lazily by whichever of isWechatInstalled or pay runs first, with that call's app id,
   * and reused afterwards by this instance.
   */
  private var api: IWXAPI? = null

  @ReactMethod
  fun isWechatInstalled(promise: Promise) {
    // Falls back to the app id remembered by the last pay call, or an empty id when pay has not
    // run yet.
    val appId = lastAppId ?: ""
    val api = api ?: WXAPIFactory.createWXAPI(appContext, appId, true).also {
      this.api = it
    }
    promise.resolve(api.isWXAppInstalled)
  }

  /**
   * 取出最近一次回调的支付结果，并清空存储。
   * 没有结果时 resolve null。
   */
  @ReactMethod
  fun consumeLastPayResult(promise: Promise) {
    promise.resolve(lastPayResult)
    lastPayResult = null
  }

  @ReactMethod
  fun pay(payParams: ReadableMap, promise: Promise) {
    // One payment at a time: the promise stays parked until resolvePending clears it, so a second
    // pay before the result is rejected.
    if (pendingPromise != null) {
      promise.reject("E_PAYMENT_IN_PROGRESS", "已有微信支付流程正在进行中")
      return
    }

    // Only the presence of the keys is checked here; a null value becomes an empty string through
    // orEmpty below, and only appId is checked for blankness.
    if (
      !payParams.hasKey("appId") ||
      !payParams.hasKey("partnerId") ||
      !payParams.hasKey("prepayId") ||
      !payParams.hasKey("packageValue") ||
      !payParams.hasKey("nonceStr") ||
      !payParams.hasKey("timeStamp") ||
      !payParams.hasKey("sign")
    ) {
      promise.reject("E_INVALID_PAY_PARAMS", "缺少必要的微信支付参数")
      return
    }

    val appId = payParams.getString("appId").orEmpty()
    if (appId.isBlank()) {
      promise.reject("E_INVALID_APP_ID", "appId 不能为空")
      return
    }

    // Remembered before the install check, so getLastAppId and isWechatInstalled see it even if
    // this call is rejected afterwards.
    lastAppId = appId
    val currentApi = api ?: WXAPIFactory.createWXAPI(appContext, appId, true).also {
      api = it
    }
    // Registration runs on every pay with this call's app id, even when the handle was created
    // earlier.
    currentApi.registerApp(appId)

    if (!currentApi.isWXAppInstalled) {
      promise.reject("E_WECHAT_NOT_INSTALLED", "设备未安装微信")
      return
    }

    val req = PayReq().apply {
      this.appId = appId
      partnerId = payParams.getString("partnerId").orEmpty()
      prepayId = payParams.getString("prepayId").orEmpty()
      packageValue = payParams.getString("packageValue").orEmpty()
      nonceStr = payParams.getString("nonceStr").orEmpty()
      timeStamp = payParams.getString("timeStamp").orEmpty()
      sign = payParams.getString("sign").orEmpty()
    }

    // Parked before sendReq so resolvePending can find it; cleared again on failure so the next
    // pay is not rejected as in progress.
    pendingPromise = promise
    val success = currentApi.sendReq(req)
    if (!success) {
      pendingPromise = null
      promise.reject("E_WECHAT_SEND_FAILED", "拉起微信支付失败")
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // NativeEventEmitter 订阅接口，原生侧无需处理
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // NativeEventEmitter 订阅接口，原生侧无需处理
  }

  companion object {
    private const val RESULT_EVENT = "WechatPayResult"

    /**
     * Non-null only while a pay call waits for its result; shared by all module instances.
     */
    private var pendingPromise: Promise? = null
    private var lastAppId: String? = null

    /** 最近一次回调的支付结果，由 resolvePending 写入，consumeLastPayResult 取出后清空。*/
    private var lastPayResult: WritableMap? = null

    /**
     * 应用级 ReactApplicationContext 引用，供 resolvePending 向 JS 推送事件。
     * 生命周期：initialize() 时写入，onCatalystInstanceDestroy 时清除。
     */
    private var reactContextRef: ReactApplicationContext? = null

    fun getLastAppId(): String? = lastAppId

    /**
     * 写入支付结果，并完成对 JS 侧 pending Promise 的 resolve。
     *
     * 同时通过 [reactContextRef] 直接向 JS 推送 DeviceEventEmitter 事件，
     * 仅在 React 实例仍处于活跃状态时推送。
     */
    fun resolvePending(errCode: Int, errStr: String?) {
      // Example: errCode 0 gives success true and cancelled false; -2 gives success false and
      // cancelled true; any other code, such as -1, gives both false.
      val result = Arguments.createMap().apply {
        putInt("errCode", errCode)
        putString("errStr", errStr)
        putBoolean("success", errCode == BaseResp.ErrCode.ERR_OK)
        putBoolean("cancelled", errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
      }

      // 暂存结果副本，供 consumeLastPayResult 主动拉取（交给桥的 map 会被消费，不能再次发送）
      lastPayResult = result.copy()

      val ctx = reactContextRef
      if (ctx != null && ctx.hasActiveReactInstance()) {
        val emitter = ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        // getJSModule 可能返回 null，需判空
        emitter?.emit(RESULT_EVENT, result.copy())
      }

      // resolve pending Promise
      val promise = pendingPromise
      // Read and cleared before resolving, so the promise is settled at most once; with nothing
      // pending, only the stored result and the event are updated.
      pendingPromise = null
      promise?.resolve(result)
    }
  }
}
