/*
 * Swaps the screen shown in the main container of the activity held by MyApplication. Each call
 * puts one fragment in place of whatever is in container_main and adds the change to the back
 * stack under a fixed name, so Back returns to the previous screen. finishFragment undoes the
 * latest change. Every method does nothing while no activity is stored.
 */
package br.com.torvitix.livrodigital.telas.fragments.manager

import androidx.fragment.app.FragmentTransaction

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.telas.fragments.AboutFragment
import br.com.torvitix.livrodigital.telas.fragments.BooksFragment
import br.com.torvitix.livrodigital.telas.fragments.DisciplinesFragment
import br.com.torvitix.livrodigital.telas.fragments.SettingsFragment
import br.com.torvitix.livrodigital.telas.fragments.UnitChapterFragment

object FragmentManager {

    fun callBooksScreen() {
        // The activity is read again through safe calls below, so if it becomes null between the
        // check and the chain, the transaction is skipped rather than throwing.
        if (MyApplication.activity != null) {
            val fragment = BooksFragment.getInstance()
            // commitAllowingStateLoss lets the change go through even after the activity has saved
            // its state, but then the change may be lost if the activity is recreated.
            MyApplication.activity?.supportFragmentManager?.beginTransaction()?.setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
            )?.replace(R.id.container_main, fragment)?.addToBackStack("Books")
                ?.commitAllowingStateLoss()
        }
    }

    fun callDisciplinesScreen() {
        if (MyApplication.activity != null) {
            val fragment = DisciplinesFragment.getInstance()
            MyApplication.activity?.supportFragmentManager?.beginTransaction()?.setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
            )?.replace(R.id.container_main, fragment)?.addToBackStack("Disciplines")
                ?.commitAllowingStateLoss()
        }
    }

    fun callUnitChapterScreen() {
        if (MyApplication.activity != null) {
            val fragment = UnitChapterFragment.getInstance()
            MyApplication.activity?.supportFragmentManager?.beginTransaction()?.setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
            )?.replace(R.id.container_main, fragment)?.addToBackStack("UnitChapter")
                ?.commitAllowingStateLoss()
        }
    }

    fun callSettingsScreen() {
        if (MyApplication.activity != null) {
            val fragment = SettingsFragment.getInstance()
            MyApplication.activity?.supportFragmentManager?.beginTransaction()?.setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
            )?.replace(R.id.container_main, fragment)?.addToBackStack("Settings")
                ?.commitAllowingStateLoss()
        }
    }

    fun openAbout() {
        if (MyApplication.activity != null) {
            // Unlike the other screens, About uses the open transition instead of the close one.
            val fragment = AboutFragment.instance
            MyApplication.activity?.supportFragmentManager?.beginTransaction()?.setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_OPEN
            )?.replace(R.id.container_main, fragment)?.addToBackStack("About")
                ?.commitAllowingStateLoss()
        }
    }

    fun finishFragment() {
        if (MyApplication.activity != null) {
            // The pop runs at once and returns false on an empty back stack; that result is
            // ignored, so the call then has no effect.
            MyApplication.activity?.supportFragmentManager?.popBackStackImmediate()
        }
    }
}
