/*
 * The application named in the manifest. Its ReactNativeHost lists the app's packages: the
 * keyboard bridge package and one that registers the two WeChat bridge modules.
 */
package cn.pelsabex.english

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class MainApplication : Application(), ReactApplication {
  private val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(
      LessonKeyboardBridgePackage(),
      object : ReactPackage {
        override fun createNativeModules(reactContext: ReactApplicationContext) =
          listOf(WechatPayBridgeModule(reactContext), WechatShareBridgeModule(reactContext))

        override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
      },
    )
  }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
