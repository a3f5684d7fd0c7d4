/*
 * Lists the app's screens as a sealed hierarchy, so a when over Screen can be exhaustive without
 * an else branch; argument-free screens are data objects and the rest are data classes holding
 * their arguments.
 */
package dev.gna.wbpanel.ui

import dev.gna.wbpanel.hosting.DbEngine

sealed interface Screen {
    data object Home : Screen
    data class Sites(val create: Boolean = false) : Screen
    data class SiteDetail(val name: String) : Screen
    data class Databases(val create: Boolean = false) : Screen
    /**
     * Equality compares both fields, so two screens with the same name but different engines are
     * distinct values.
     */
    data class DatabaseDetail(val name: String, val engine: DbEngine) : Screen
    data class Files(val site: String) : Screen
    data object Backups : Screen
    data object Licenses : Screen
    data object Cron : Screen
    data object Mail : Screen
    data object Services : Screen
    data object PhpIni : Screen
    data object Traffic : Screen
    data object Tunnel : Screen
    data object Log : Screen
    data object Preferences : Screen
    data object WordPress : Screen
}
