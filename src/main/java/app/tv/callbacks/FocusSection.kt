/*
 * The three areas that TvFocusEngine moves D-pad focus between.
 */
package app.tv.callbacks

enum class FocusSection { PACKAGES, CHANNELS, PLAYER }
