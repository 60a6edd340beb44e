package com.mivorio.dev245803.app672575;

import android.content.ContentProvider;

/**
 * Base content provider that keeps its in-transaction state per thread in a ThreadLocal&lt;Boolean&gt;.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
