/*
 * An abstract ContentProvider base class holding a per-thread Boolean that starts out null on
 * every thread.
 */
package com.mivorio.dev638528.app656216;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
