/*
 * Drives MainActivity and AppUpdateChecker under Robolectric against loopback servers. The checker
 * picks up the update.url system property when it is constructed, which is why each test sets the
 * property just before construction and clears it right after. The check helper runs one check,
 * lets the main Looper show the result, and returns the sheet found under UpdateSheetHelper.TAG.
 */
package com.primetv.watch

import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import app.misc.AppUpdateChecker
import app.misc.UpdateSheetHelper

import com.primetv.watch.ui.tv.TvLiveTvFragment

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup takes the activity through create, start and resume, so the fragment and the update
     * checker already exist on return.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.sheet() = supportFragmentManager.findFragmentByTag(UpdateSheetHelper.TAG) as DialogFragment?

    /** The update server is the one that update.url names, else one serving stubs/update_info.json. */
    @Test
    fun startShowsTheLiveTvScreenAndTheUpdateSheet() {
        val server = serve { 200 to File("stubs/update_info.json").readBytes() }
        // An update.url already given to the test run takes priority over the local stub server.
        System.setProperty("update.url", System.getProperty("update.url") ?: server.url("/update_info.json"))
        val activity = start()
        System.clearProperty("update.url")
        // The check runs in a background coroutine, so the test polls for the sheet while the main
        // Looper keeps turning.
        waitUntil { activity.sheet()?.dialog?.isShowing == true }
        server.stop(0)

        val fragment = activity.supportFragmentManager.fragments.first { it is TvLiveTvFragment } as TvLiveTvFragment
        val packagesList = fragment.binding!!.packagesList
        val packages = (0 until packagesList.childCount).map { (packagesList.getChildAt(it) as TextView).text }
        assertEquals(listOf("News", "Sports"), packages)
        val dialog = activity.sheet()!!.dialog as AlertDialog
        assertEquals("Version 1.1 is available.\nيتوفر إصدار جديد", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    /** Runs the check off the main thread, as MainActivity does; returns the sheet it shows. */
    private fun check(code: Int, json: String): DialogFragment? {
        val activity = start()
        val server = serve { code to json.toByteArray() }
        System.setProperty("update.url", server.url("/update_info.json"))
        val checker = AppUpdateChecker(activity)
        System.clearProperty("update.url")
        // runBlocking waits for the whole check on the IO dispatcher; the idle call below then
        // runs the main-thread work that adds the sheet.
        runBlocking(Dispatchers.IO) { checker.check() }
        server.stop(0)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.sheet()
    }

    @Test
    fun sheetWithoutForceUpdateIsForced() {
        // A reply without a force field is expected to give a sheet that can't be cancelled and
        // whose Later button is gone.
        val sheet = check(200, """{"latest_version_code": 2, "latest_version_name": "1.1", "update_url": "u"}""")!!
        assertFalse(sheet.isCancelable)
        assertEquals(View.GONE, (sheet.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun noSheetWhenUpToDateOrTheAnswerIsUnusable() {
        // Three replies must show no sheet: version code 1, a 404 even with a higher code, and a
        // body without update_url.
        assertNull(check(200, """{"latest_version_code": 1, "latest_version_name": "1.0", "update_url": "u"}"""))
        assertNull(check(404, """{"latest_version_code": 9, "latest_version_name": "9.0", "update_url": "u"}"""))
        assertNull(check(200, """{"latest_version_code": 9, "latest_version_name": "9.0"}"""))
    }
}
