package com.leo.xposed.xradiant.interfaces

/**
 * The activity that hosts the tabs and their bottom navigation.
 */
interface INavContainer {
    fun showNavigation()

    fun hideNavigation()

    fun expandNav()

    fun collapseNav()

    fun showBottomNavigationView()
}
