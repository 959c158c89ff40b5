/*
 * Wraps two preference stores and moves a fixed set of keys from the old store to the new one
 * exactly once, with a flag in a third store recording that the move happened. delegate and
 * getPreferences both return activePreferences, which picks the new store once the flag is set and
 * the old store before that. A read/write lock guards the switch: copyPreferencesOnce takes the
 * write lock, while the flag check and subclass reads through lockRead take the read lock.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import android.content.SharedPreferences;

import com.google.common.base.Predicates;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.ForwardingPreferences;
import com.pf.common.utility.PreferenceCopier;
import com.pf.common.utility.PreferencesWrapper;

import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class CopyablePreferences extends ForwardingPreferences.SourcedPreferences {
	/**
	 * The lock is reentrant, so a thread holding the write lock can also take the read lock, as
	 * copyPreferencesOnce does through isPreferencesCopied. A read lock can't be upgraded, so
	 * copyPreferencesOnce must not be called while holding lockRead.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();

	final PreferencesWrapper oldPreferences;
	final PreferencesWrapper newPreferences;
	private final PreferencesWrapper copyOnceFlagPreferences;
	private final Set<String> keysForCopying;

	/**
	 * Caches the flag-store lookup: once copiedChecked is set, isPreferencesCopied answers from
	 * copied without reading the store again.
	 */
	private boolean copiedChecked;
	private boolean copied;

	@Override
	protected Object delegate() {
		return activePreferences();
	}

	@Override
	protected SharedPreferences getPreferences() {
		return activePreferences();
	}

	/**
	 * Checks every field again, so a Builder with a setter left out fails here rather than later.
	 */
	CopyablePreferences(CopyablePreferences.Builder builder) {
		oldPreferences = Preconditions2.checkNotNull(builder.oldPreferences, "oldPreferences can't be null");
		newPreferences = Preconditions2.checkNotNull(builder.newPreferences, "newPreferences can't be null");
		copyOnceFlagPreferences = Preconditions2.checkNotNull(builder.copyOnceFlagPreferences, "copyOnceFlagPreferences can't be null");
		keysForCopying = Preconditions2.checkNotNull(builder.keysForCopying, "keysForCopying can't be null");
	}

	@Override
	protected final PreferencesWrapper activePreferences() {
		return (isPreferencesCopied()) ? newPreferences : oldPreferences;
	}

	public final void copyPreferencesOnce() {
		writeLock.lock();
		//noinspection TryFinallyCanBeTryWithResources
		try {
			if (isPreferencesCopied())
				return;

			// The order matters. Keys are copied before the flag is set, so an interruption before
			// the flag leaves the old store active and a later call copies again. Old keys are
			// removed only after the flag is set, so the active store always holds the values.
			PreferenceCopier.copyMatching(oldPreferences, newPreferences, Predicates.in(keysForCopying));
			copyOnceFlagPreferences.putBooleanAndCommit("PREFERENCES_COPIED", true);
			copied = true;
			oldPreferences.removeAllKeysCommit(keysForCopying);
		} finally {
			writeLock.unlock();
		}
	}

	public final boolean isPreferencesCopied() {
		readLock.lock();
		//noinspection TryFinallyCanBeTryWithResources
		try {
			if (copiedChecked)
				return copied;

			copied = copyOnceFlagPreferences.getBoolean("PREFERENCES_COPIED", false);
			copiedChecked = true;
			return copied;
		} finally {
			readLock.unlock();
		}
	}

	final void lockRead() {
		readLock.lock();
	}

	final void unlockRead() {
		readLock.unlock();
	}

	static final class Builder {
		private PreferencesWrapper oldPreferences;
		private PreferencesWrapper newPreferences;
		private PreferencesWrapper copyOnceFlagPreferences;
		private Set<String> keysForCopying;

		Builder() {
		}

		Builder setOldPreferences(PreferencesWrapper preferences) {
			oldPreferences = Preconditions2.checkNotNull(preferences, "oldPreferences can't be null");
			return this;
		}

		Builder setNewPreferences(PreferencesWrapper preferences) {
			newPreferences = Preconditions2.checkNotNull(preferences, "newPreferences can't be null");
			return this;
		}

		Builder setCopyOnceFlagPreferences(PreferencesWrapper preferences) {
			copyOnceFlagPreferences = Preconditions2.checkNotNull(preferences, "copyOnceFlagPreferences can't be null");
			return this;
		}

		Builder setKeysForCopying(Set<String> keys) {
			keysForCopying = Preconditions2.checkNotNull(keys, "keysForCopying can't be null");
			return this;
		}
	}

}
