// Stand-in for the Flutter engine's injector, which hands out one shared loader.
package io.flutter

import loader.EngineLoader

object FlutterInjector {
    private val loader = EngineLoader()

    fun instance() = this

    fun flutterLoader() = loader
}
