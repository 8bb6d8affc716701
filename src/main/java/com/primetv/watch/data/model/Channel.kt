/*
 * Plain value types whose generated equality drives the list diffing in TvRowsAdapter.
 */
package com.primetv.watch.data.model

data class Channel(
    val id: String?,
    val name: String,
    val streamUrl: String,
)

/** A named group of channels. */
data class ChannelPackage(
    val id: String,
    val name: String,
    val channels: List<Channel>,
)
