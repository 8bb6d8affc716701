/*
 * Reads every package once, when the view model is built, and exposes the channels of one package
 * as LiveData. The init block must come after the packages and selectedChannels initializers,
 * because Kotlin runs them in declaration order and selectPackage needs both.
 */
package com.primetv.watch.ui.tv

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.primetv.watch.data.model.Channel
import com.primetv.watch.data.model.ChannelPackage

import org.json.JSONArray

/**
 * The packages from the shipped assets/channels.json and the channels of the selected one. The
 * first package is selected at start.
 */
class TvLiveTvViewModel(application: Application) : AndroidViewModel(application) {

    val packages: List<ChannelPackage> = readPackages(application)

    private val selectedChannels = MutableLiveData<List<Channel>>()
    val channels: LiveData<List<Channel>> = selectedChannels

    init {
        packages.firstOrNull()?.let { selectPackage(it.id) }
    }

    fun selectPackage(id: String) {
        // An unknown id gives an empty list rather than keeping the previous package's channels.
        // Setting value has to happen on the main thread.
        selectedChannels.value = packages.firstOrNull { it.id == id }?.channels.orEmpty()
    }

    private fun readPackages(application: Application): List<ChannelPackage> {
        // A missing field makes getString or getJSONArray throw JSONException, which fails
        // creation of the view model.
        val json = JSONArray(application.assets.open("channels.json").bufferedReader().use { it.readText() })
        return List(json.length()) { i ->
            val item = json.getJSONObject(i)
            val channels = item.getJSONArray("channels")
            ChannelPackage(item.getString("id"), item.getString("name"), List(channels.length()) { j ->
                val channel = channels.getJSONObject(j)
                Channel(channel.getString("id"), channel.getString("name"), channel.getString("url"))
            })
        }
    }
}
