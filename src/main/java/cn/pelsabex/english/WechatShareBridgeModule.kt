/*
 * Shares a local image file to the WeChat timeline from React Native. shareImageToTimeline
 * validates appId and imagePath and decodes the file only to build a 120-pixel-wide JPEG thumbnail
 * compressed toward a 32 KB limit. It sends the original file bytes as the image and resolves the
 * JS promise as soon as the SDK accepts the request. The final outcome arrives separately:
 * resolvePending stores it for consumeLastShareResult and emits a WechatShareResult event while
 * the React instance is active. The pending promise, last app id, stored result and context
 * reference live in the companion object, shared by all instances.
 */
package cn.pelsabex.english

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 微信朋友圈图片分享桥接模块（Android），原生模块名 "WechatShareBridge"。
 *
 * 职责：
 * - 封装 WXImageObject + scene=1（朋友圈）图片分享流程，含缩略图压缩。
 * - 持有分享结果暂存（lastShareResult）与 ReactApplicationContext 引用，
 *   供 resolvePending() 向 JS 推送 DeviceEventEmitter 事件。
 */
class WechatShareBridgeModule(
  private val appContext: ReactApplicationContext
) : ReactContextBaseJavaModule(appContext) {

  override fun getName(): String = "WechatShareBridge"

  /**
   * Publishes this instance's context so the instance-less resolvePending can emit events through
   * it.
   */
  override fun initialize() {
    super.initialize()
    reactContextRef = appContext
  }

  override fun onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy()
    // 仅在持有的仍是自身引用时才清除，避免覆写新实例的引用。
    if (reactContextRef === appContext) {
      reactContextRef = null
    }
  }

  private var api: IWXAPI? = null

  /**
   * Only the first call's app id is used to create the handle; later ids reach the SDK only
   * through registerApp in shareImageToTimeline.
   */
  private fun getOrCreateApi(appId: String): IWXAPI {
    return this.api ?: WXAPIFactory.createWXAPI(appContext, appId, true).also { this.api = it }
  }

  @ReactMethod
  fun isWechatInstalled(promise: Promise) {
    val appId = lastAppId
    // With no app id from an earlier share there is nothing to create the handle with, so false is
    // reported without asking the SDK.
    if (appId.isNullOrBlank()) {
      promise.resolve(false)
      return
    }
    val result = getOrCreateApi(appId).isWXAppInstalled
    promise.resolve(result)
  }

  @ReactMethod
  fun consumeLastShareResult(promise: Promise) {
    promise.resolve(lastShareResult)
    lastShareResult = null
  }

  @ReactMethod
  fun shareImageToTimeline(params: ReadableMap, promise: Promise) {
    // pendingPromise is only non-null while sendReq runs, because it is cleared right after a
    // successful launch.
    if (pendingPromise != null) {
      promise.reject("E_SHARE_IN_PROGRESS", "已有分享流程正在进行中")
      return
    }

    val appId = params.getString("appId")?.takeIf { it.isNotBlank() } ?: run {
      promise.reject("E_INVALID_APP_ID", "appId 不能为空")
      return
    }
    // Saved before the path checks, so later isWechatInstalled calls can use it even if this share
    // is rejected.
    lastAppId = appId

    val imagePath = params.getString("imagePath")?.takeIf { it.isNotBlank() } ?: run {
      promise.reject("E_INVALID_IMAGE_PATH", "imagePath 不能为空")
      return
    }

    // 兼容 JS 侧可能传入带 file:// 前缀的路径。
    val fsPath = imagePath.removePrefix("file://")
    val file = File(fsPath)
    if (!file.exists()) {
      promise.reject("E_IMAGE_NOT_FOUND", "找不到待分享的图片文件: $fsPath")
      return
    }

    // Bitmap 解码仅用于生成缩略图，主消息图使用原文件字节。
    val sourceBitmap = (try { BitmapFactory.decodeFile(fsPath) } catch (_: Exception) { null })
      ?: run {
        promise.reject("E_IMAGE_DECODE_FAILED", "图片解码失败")
        return
      }

    val currentApi = getOrCreateApi(appId)

    currentApi.registerApp(appId)
    if (!currentApi.isWXAppInstalled) {
      promise.reject("E_WECHAT_NOT_INSTALLED", "设备未安装微信")
      return
    }

    // 主消息图直接使用原文件字节，空文件视为读取失败。
    val rawBytes: ByteArray? = (try { file.readBytes() } catch (_: Exception) { null })?.takeIf { it.isNotEmpty() }

    // The decoded bitmap is recycled before rejecting, since it will not be used for a thumbnail.
    val imageBytes = rawBytes ?: run {
      sourceBitmap.recycle()
      promise.reject("E_IMAGE_READ_FAILED", "图片文件读取失败")
      return
    }

    // 缩略图按 THUMB_WIDTH 等比缩放，并压缩至 THUMB_MAX_BYTES 以内。
    val thumbScaledHeight = (sourceBitmap.height * THUMB_WIDTH.toFloat() / sourceBitmap.width).toInt().coerceAtLeast(1)
    val thumbBitmap = Bitmap.createScaledBitmap(sourceBitmap, THUMB_WIDTH, thumbScaledHeight, true)
    val thumbCompressed = compressToMaxSize(thumbBitmap, THUMB_MAX_BYTES)
    // createScaledBitmap can hand back the source itself when no scaling is needed, so this check
    // avoids recycling the same bitmap twice.
    if (thumbBitmap !== sourceBitmap) thumbBitmap.recycle()
    sourceBitmap.recycle()

    val imgObj = WXImageObject(imageBytes)
    val msg = WXMediaMessage(imgObj).apply {
      thumbData = thumbCompressed
    }
    val req = SendMessageToWX.Req().apply {
      // Current milliseconds serve as the request's transaction string.
      transaction = System.currentTimeMillis().toString()
      message = msg
      scene = SendMessageToWX.Req.WXSceneTimeline // 朋友圈
    }

    pendingPromise = promise
    val success = currentApi.sendReq(req)
    if (!success) {
      pendingPromise = null
      promise.reject("E_WECHAT_SEND_FAILED", "拉起微信分享失败")
      return
    }
    // 拉起成功即返回“发起成功”结果，最终结果由回调事件推送。
    pendingPromise = null
    promise.resolve(
      Arguments.createMap().apply {
        putInt("errCode", BaseResp.ErrCode.ERR_OK)
        putString("errStr", null)
        putBoolean("success", true)
        putBoolean("cancelled", false)
      }
    )
  }

  /**
   * Returns null instead of throwing, so compressToMaxSize can skip a failed quality level.
   */
  private fun compressBitmap(bitmap: Bitmap, quality: Int): ByteArray? {
    return try {
      val baos = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
      baos.toByteArray()
    } catch (_: Exception) {
      null
    }
  }

  private fun compressToMaxSize(bitmap: Bitmap, maxBytes: Int): ByteArray {
    // Steps quality down by 10 from 90 until the data fits or quality reaches 10. For example, 40
    // KB at 90 and 30 KB at 80 stops at 80; if even 10 is too large, that result is returned.
    var quality = 90
    var data = compressBitmap(bitmap, quality) ?: ByteArray(0)
    while (data.size > maxBytes && quality > 10) {
      quality -= 10
      // On a failed attempt the previous data is kept; quality has already dropped, so the loop
      // still ends.
      data = compressBitmap(bitmap, quality) ?: continue
    }
    return data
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
    private const val RESULT_EVENT = "WechatShareResult"
    /**
     * Thumbnail byte target for compressToMaxSize and the fixed thumbnail width in pixels; height
     * follows the source aspect ratio.
     */
    private const val THUMB_MAX_BYTES = 32 * 1024
    private const val THUMB_WIDTH = 120

    /**
     * Shared by all instances; set only for the span of sendReq in shareImageToTimeline.
     */
    private var pendingPromise: Promise? = null
    private var lastAppId: String? = null
    /** 最近一次回调的分享结果，由 resolvePending 写入，consumeLastShareResult 取出后清空。*/
    private var lastShareResult: WritableMap? = null
    /**
     * 应用级 ReactApplicationContext 引用，供 resolvePending 向 JS 推送事件。
     * 生命周期：initialize() 时写入，onCatalystInstanceDestroy 时清除。
     */
    private var reactContextRef: ReactApplicationContext? = null

    fun getLastAppId(): String? = lastAppId

    /**
     * 收到分享回调后调用。
     * 行为与 WechatPayBridgeModule.resolvePending 对齐：写入暂存 lastShareResult，
     * 通过 reactContextRef 直接 emit DeviceEventEmitter 事件，并 resolve pending Promise。
     */
    fun resolvePending(errCode: Int, errStr: String?) {
      // Same mapping as the pay bridge: 0 means success, -2 means cancelled, and any other code
      // sets both flags false.
      val result = Arguments.createMap().apply {
        putInt("errCode", errCode)
        putString("errStr", errStr)
        putBoolean("success", errCode == BaseResp.ErrCode.ERR_OK)
        putBoolean("cancelled", errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
      }

      // 暂存结果副本，供 consumeLastShareResult 主动拉取（交给桥的 map 会被消费，不能再次发送）
      lastShareResult = result.copy()

      // 仅在 React 实例仍处于活跃状态时推送事件
      val ctx = reactContextRef?.takeIf { it.hasActiveReactInstance() }
      // Emits only when a context is held and its React instance is active; otherwise the stored
      // result is the only delivery.
      if (ctx != null) {
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(RESULT_EVENT, result)
      }

      val promise = pendingPromise
      // Cleared before resolving, so any parked promise is settled at most once.
      pendingPromise = null
      promise?.resolve(result)
    }
  }
}
