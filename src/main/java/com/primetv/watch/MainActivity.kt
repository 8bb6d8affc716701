/*
 * Fills the whole content view with the live-TV fragment and starts an update check on a
 * background thread each time the activity is created.
 */
package com.primetv.watch

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import app.misc.AppUpdateChecker

import com.primetv.watch.ui.tv.TvLiveTvFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment, and a replace would throw that fragment and its state away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, TvLiveTvFragment())
                .commit()
        }
        val updateChecker = AppUpdateChecker(this)
        // The coroutine belongs to the lifecycle scope, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) { updateChecker.check() }
    }
}
