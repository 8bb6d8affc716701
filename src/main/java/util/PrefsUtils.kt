/*
 * Every read and write uses one private preferences file. Adding or removing a favorite reads the
 * whole set, changes it, and writes it back.
 */
package util

import android.content.Context

/**
 * The favorite channels, kept as a set of channel ids in SharedPreferences.
 */
object PrefsUtils {

    private const val KEY_FAVORITES = "favorites"

    private fun prefs(context: Context) = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * toSet copies the stored set, and a missing key gives an empty set.
     */
    fun getFavorites(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_FAVORITES, null)?.toSet() ?: emptySet()

    fun addFavorite(context: Context, id: String) = saveFavorites(context, getFavorites(context) + id)

    fun removeFavorite(context: Context, id: String) = saveFavorites(context, getFavorites(context) - id)

    private fun saveFavorites(context: Context, ids: Set<String>) =
        prefs(context).edit().putStringSet(KEY_FAVORITES, ids).apply()
}
