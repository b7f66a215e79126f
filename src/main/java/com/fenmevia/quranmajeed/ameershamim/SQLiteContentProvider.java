/*
 * An abstract ContentProvider base that keeps one Boolean per thread in a ThreadLocal.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
        extends
        ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();


}
