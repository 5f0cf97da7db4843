/*
 * Supplies the five pre-built Tabs pages to a ViewPager2 and gives each pager position its
 * action-bar title.
 */
package io.zalvolix.smartplan.screens

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class SetupAdapter(main: AppCompatActivity) : FragmentStateAdapter(main.supportFragmentManager, main.lifecycle) {
    override fun getItemCount(): Int { return Tabs.list.size }
    override fun createFragment(position: Int): Fragment { return Tabs.list[position] }
    /**
     * Uses the stored or localised title first, then the fixed uppercase names, then an empty
     * string when pos is out of range.
     */
    fun titleForPosition(pos: Int): String { return Tabs.getTitles()?.getOrNull(pos) ?: Tabs.titles.getOrNull(pos) ?: "" }
}
