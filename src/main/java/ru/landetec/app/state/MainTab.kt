/*
 * Names the five main tabs; ordinal follows declaration order, starting at HOME.
 */
package ru.landetec.app.state

enum class MainTab { HOME, CATALOG, FAVORITES, CART, PROFILE }
