/*
 * Keeps a short list of recent searches as JSON in shared preferences under one key. addHistory
 * reads the list through getHistory and writes it back through saveHistory, newest first.
 */
package unnamed

import android.content.Context

import com.brasaza.gaia.search_info.model.SearchInfoHistory
import com.brasaza.gaia.search_info.model.SearchInfoHistoryList

object SearchHistoryStore {

    fun addHistory(context: Context, entry: SearchInfoHistory): Boolean {
        val hisList = getHistory(context)
        if (hisList?.list == null || hisList.list?.isEmpty() == true) {
            return saveHistory(context, SearchInfoHistoryList(arrayListOf(entry)))
        }
        // If an entry with the same type and searchKey is already stored, the call returns success
        // and leaves that entry where it is.
        hisList.list?.forEach { item ->
            if (item.type == entry.type && item.searchKey == entry.searchKey) {
                return true
            }
        }
        val newList = hisList.list!!.toMutableList().apply {
            add(0, entry)
            // At most one entry is dropped, which caps the list at six: a seventh new search
            // pushes out the oldest.
            if (size > 6) removeLast()
        }.toList()
        return saveHistory(context, SearchInfoHistoryList(newList))
    }

    fun getHistory(context: Context): SearchInfoHistoryList? {
        val json = PrefsHelper.getPrefs(context).getString("KEY_OF_SEARCH_HISTORY", null)
        return json?.let { JsonUtils.fromJson(it, SearchInfoHistoryList::class.java) }
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    private fun saveHistory(context: Context, list: SearchInfoHistoryList): Boolean {
        val json = JsonUtils.toJson(list)
        return PrefsHelper.getPrefs(context)
            .edit()
            .putString("KEY_OF_SEARCH_HISTORY", json)
            .commit()
    }
}
