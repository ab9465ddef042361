package com.example.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.a_2
import io.flutter.plugins.GeneratedPluginRegistrant

/** The app's launcher: the Flutter activity, whose engine gets every plugin from the registrant. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: a_2) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }
}
