/*
 * Application class that sets up Api at startup, starts update cleanup in a background IO
 * coroutine, and gives Coil an image loader with SVG decoding and crossfade.
 */
package cn.garrivel.mts

import android.app.Application
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.util.UpdateCleaner
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MtsApp : Application(), ImageLoaderFactory {
    private val appScope = CoroutineScope(Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Api.init finishes before the cleanup coroutine is launched, so Api is set up first.
        Api.init(this)
        // 启动时在后台执行更新清理
        appScope.launch { UpdateCleaner.cleanup(this@MtsApp) }
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components { add(SvgDecoder.Factory()) }
        .crossfade(true)
        .build()
}
