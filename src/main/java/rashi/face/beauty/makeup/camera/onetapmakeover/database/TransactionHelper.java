package rashi.face.beauty.makeup.camera.onetapmakeover.database;

import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Exceptions;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;

/**
 * Runs database work in one transaction, as {@link CursorUtils#runInTransaction} does, and reports
 * how long it took as a {@link YMKDbTransaction} event tagged with the step that ran it.
 */
public final class TransactionHelper {

    private TransactionHelper() {
    }

    public static void runInTransaction(SQLiteDatabase db, Runnable work, YMKDbTransaction.Source source) {
        runInTransaction(db, Executors.callable(work), source);
    }

    /** The work's result; a failure of the work rolls the transaction back and is rethrown unchecked. */
    public static <T> T runInTransaction(SQLiteDatabase db, Callable<T> work, YMKDbTransaction.Source source) {
        final long startTime = System.currentTimeMillis();
        db.beginTransaction();
        final long beginTime = System.currentTimeMillis();
        try {
            final T result = work.call();
            db.setTransactionSuccessful();
            return result;
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        } finally {
            final long beginTransactionCost = System.currentTimeMillis() - beginTime;
            db.endTransaction();
            final long transactionCost = System.currentTimeMillis() - startTime;
            new YMKDbTransaction(source, "" + startTime, "" + transactionCost, "" + beginTime, "" + beginTransactionCost).send();
        }
    }
}
