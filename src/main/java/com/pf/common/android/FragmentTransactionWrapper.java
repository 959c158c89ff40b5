/*
 * Wraps a support-library FragmentTransaction and delegates each operation to it, so a subclass
 * can override selected methods while the rest behave like the wrapped transaction. Most
 * builder-style methods call the wrapped transaction and return this wrapper, which keeps chained
 * calls routed through any overrides. A few return the wrapped transaction's own result instead.
 * The commit methods pass their results straight through, so the wrapped object holds the queued
 * operations and performs the commit.
 */
package com.pf.common.android;

import android.annotation.TargetApi;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

public class FragmentTransactionWrapper extends FragmentTransaction
{
    /**
     * Receives every delegated call; the wrapper itself keeps no operation state.
     */
    private final FragmentTransaction transaction;

    public FragmentTransactionWrapper(FragmentTransaction transaction)
    {
        // Checked eagerly so a null fails at construction rather than on the first delegated call.
        if (transaction == null) {
            throw new NullPointerException("transaction == null");
        }

        this.transaction = transaction;
    }


    @Override
    public FragmentTransaction add(Fragment fragment, String tag)
    {
        transaction.add(fragment, tag);
        // Returning this rather than the wrapped result keeps later chained calls going through
        // the wrapper.
        return this;
    }


    @Override
    public FragmentTransaction add(int containerViewId, Fragment fragment)
    {
        transaction.add(containerViewId, fragment);
        return this;
    }


    @Override
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag)
    {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }


    @TargetApi(VERSION_CODES.LOLLIPOP)
    @Override
    public FragmentTransaction addSharedElement(View sharedElement, String name)
    {
        // Below Lollipop the call is skipped, so the shared element is not added, yet the chain
        // still continues.
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            transaction.addSharedElement(sharedElement, name);
        }

        return this;
    }


    @Override
    public FragmentTransaction replace(int containerViewId, Fragment fragment)
    {
        transaction.replace(containerViewId, fragment);
        return this;
    }


    @Override
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag)
    {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }


    @Override
    public FragmentTransaction remove(Fragment fragment)
    {
        transaction.remove(fragment);
        return this;
    }


    @Override
    public FragmentTransaction hide(Fragment fragment)
    {
        transaction.hide(fragment);
        return this;
    }


    @Override
    public FragmentTransaction show(Fragment fragment)
    {
        transaction.show(fragment);
        return this;
    }


    @Override
    public FragmentTransaction detach(Fragment fragment)
    {
        transaction.detach(fragment);
        return this;
    }


    @Override
    public FragmentTransaction attach(Fragment fragment)
    {
        transaction.attach(fragment);
        return this;
    }


    @Override
    public FragmentTransaction setPrimaryNavigationFragment(Fragment fragment)
    {
        // Unlike most builder methods here, this returns what the wrapped transaction returns, so
        // a chain continued from this call talks to the wrapped object and bypasses any wrapper
        // overrides.
        return transaction.setPrimaryNavigationFragment(fragment);
    }


    @Override
    public boolean isEmpty()
    {
        // Reflects only the operations queued on the wrapped transaction, since the wrapper queues
        // nothing of its own.
        return transaction.isEmpty();
    }


    @Override
    public FragmentTransaction setCustomAnimations(int enter, int exit)
    {
        transaction.setCustomAnimations(enter, exit);
        return this;
    }


    @Override
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit)
    {
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }


    @Override
    public FragmentTransaction setTransition(int transit)
    {
        transaction.setTransition(transit);
        return this;
    }


    @Override
    public FragmentTransaction setTransitionStyle(int styleRes)
    {
        transaction.setTransitionStyle(styleRes);
        return this;
    }


    @Override
    public FragmentTransaction addToBackStack(String name)
    {
        transaction.addToBackStack(name);
        return this;
    }


    @Override
    public boolean isAddToBackStackAllowed()
    {
        return transaction.isAddToBackStackAllowed();
    }


    @Override
    public FragmentTransaction disallowAddToBackStack()
    {
        transaction.disallowAddToBackStack();
        return this;
    }


    @Override
    public FragmentTransaction setBreadCrumbTitle(int res)
    {
        transaction.setBreadCrumbTitle(res);
        return this;
    }


    @Override
    public FragmentTransaction setBreadCrumbTitle(CharSequence text)
    {
        transaction.setBreadCrumbTitle(text);
        return this;
    }


    @Override
    public FragmentTransaction setBreadCrumbShortTitle(int res)
    {
        transaction.setBreadCrumbShortTitle(res);
        return this;
    }


    @Override
    public FragmentTransaction setBreadCrumbShortTitle(CharSequence text)
    {
        transaction.setBreadCrumbShortTitle(text);
        return this;
    }


    @Override
    public FragmentTransaction setReorderingAllowed(boolean reorderingAllowed)
    {
        // As with setPrimaryNavigationFragment, the wrapped transaction's return value is passed
        // back rather than this wrapper.
        return transaction.setReorderingAllowed(reorderingAllowed);
    }


    @Override
    @Deprecated
    public FragmentTransaction setAllowOptimization(boolean allowOptimization)
    {
        return transaction.setAllowOptimization(allowOptimization);
    }


    @Override
    public FragmentTransaction runOnCommit(Runnable runnable)
    {
        // Returns the wrapped transaction's result, so chaining after this call leaves the
        // wrapper.
        return transaction.runOnCommit(runnable);
    }

    @Override
    public int commit()
    {
        // The returned identifier comes entirely from the wrapped transaction.
        return transaction.commit();
    }


    @Override
    public int commitAllowingStateLoss()
    {
        return transaction.commitAllowingStateLoss();
    }


    @Override
    public void commitNow()
    {
        transaction.commitNow();
    }


    @Override
    public void commitNowAllowingStateLoss()
    {
        transaction.commitNowAllowingStateLoss();
    }


    @Override
    public String toString()
    {
        // 100 is only the initial buffer size; longer text simply grows the builder.
        return new StringBuilder(100)
                .append("FragmentTransactionWrapper [")
                .append(transaction)
                .append("]")
                .toString();
    }

}
