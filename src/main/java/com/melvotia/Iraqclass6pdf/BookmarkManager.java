/*
 * Keeps one int per book in a private SharedPreferences file, with the book name itself as the
 * key. Saving overwrites any earlier page and is written in the background by apply, while reading
 * returns the stored page or 0.
 */
package com.melvotia.Iraqclass6pdf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last page read in each book, keyed by the book's file name.
 */
public class BookmarkManager {
    private static final String PREFS_NAME = "Bookmarks";
    private final SharedPreferences prefs;

    public BookmarkManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveBookmark(String bookName, int page) {
        prefs.edit().putInt(bookName, page).apply();
    }

    /** The saved 0-based page, or 0 when the book has none. */
    public int getBookmark(String bookName) {
        return prefs.getInt(bookName, 0);
    }
}
