/*
 * Keeps an ordered list of MainUiVO entries as one Gson JSON string under a fixed key in private
 * shared preferences. Every method first reloads the whole list through loadSequence. The methods
 * that write rebuild the list without duplicates, keep first-seen order, and save asynchronously
 * with apply.
 */
package com.norterix.tracmo.constant

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.tracmo.valueObjects.MainUiVO

object MainSequenceStore {
    private const val SP_UI = "sp_ui"
    private const val KEY = "main_sequence"

    /**
     * Parses the stored JSON with a TypeToken so Gson keeps the element type; each call returns a
     * new list, so edits are lost unless written back.
     */
    @JvmStatic fun loadSequence(ctx: Context): ArrayList<MainUiVO> {
        val sh = ctx.getSharedPreferences(SP_UI, Context.MODE_PRIVATE)
        val raw = sh.getString(KEY, null)
        val uiList: ArrayList<MainUiVO> = Gson().fromJson(
            raw, object : TypeToken<ArrayList<MainUiVO>>() {}.type
        )
        return uiList
    }

    /**
     * Returns the position of the first entry whose key matches; when none matches it returns 0,
     * the same result as a match at the first position.
     */
    @JvmStatic fun indexOfKey(ctx: Context, keyStr: String): Int {
        val list = loadSequence(ctx)
        var index = 0
        for (obj in list) {
            if (obj.key == keyStr) return index
            index++
        }
        return 0
    }

    @JvmStatic fun dedupeAndSave(ctx: Context) {
        val list = loadSequence(ctx)
        // A LinkedHashSet drops entries that are equal under MainUiVO's equals and hashCode while
        // keeping first-seen order.
        val uniqueSet = LinkedHashSet<MainUiVO>()
        uniqueSet.addAll(list)
        list.clear()
        list.addAll(uniqueSet)
        ctx.getSharedPreferences(SP_UI, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, Gson().toJson(list))
            .apply()
    }

    @JvmStatic fun hasKey(keyStr: String, ctx: Context): Boolean {
        val list = loadSequence(ctx)
        for (obj in list) {
            if (obj.key == keyStr) {
                return true
            }
        }
        return false
    }

    @JvmStatic fun addFifthItem(ctx: Context) {
        val list = loadSequence(ctx)
        val i4 = list.indexOf(MainUiVO(0, "4"))
        val i5 = list.indexOf(MainUiVO(0, "5"))
        if (i5 == -1) {
            // When "4" is absent, i4 is -1, so "5" is inserted at index 0; with "4" at index 2 it
            // lands at 3.
            list.add(i4 + 1, MainUiVO(0, "5"))
        }
        val uniqueSet = LinkedHashSet<MainUiVO>()
        uniqueSet.addAll(list)
        list.clear()
        list.addAll(uniqueSet)
        ctx.getSharedPreferences(SP_UI, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, Gson().toJson(list))
            .apply()
    }

    @JvmStatic fun removeFifthItem(ctx: Context) {
        val list = loadSequence(ctx)
        val i5 = list.indexOf(MainUiVO(0, "5"))
        if (i5 == -1) {
            return
        }
        list.removeAt(i5)
        val uniqueSet = LinkedHashSet<MainUiVO>()
        uniqueSet.addAll(list)
        list.clear()
        list.addAll(uniqueSet)
        ctx.getSharedPreferences(SP_UI, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, Gson().toJson(list))
            .apply()
    }
}
