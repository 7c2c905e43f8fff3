package jp.qualefen.noname.howmm

import android.app.Application
import app.ui.AppPrefs

/** The app's Application: makes the one AppPrefs that DatabaseHolder hands out. */
class HowmmApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        prefs = AppPrefs(this)
    }

    companion object {
        lateinit var prefs: AppPrefs
            private set
    }
}
