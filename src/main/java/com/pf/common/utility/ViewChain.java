/*
 * Groups views so one call applies the same change to each of them. Chains are built from views,
 * iterables, or mixed arguments that can be ids resolved against a view, activity, dialog or
 * fragment, views, or other chains. Nulls and ids with no match are dropped. Each setter loops
 * over the stored views and returns this, so calls can be chained.
 */
package com.pf.common.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * View 체인을 구성하는 클래스. 즉, 동일 패턴으로 된 컨트롤 모임을 일일이 하지 않고, 일괄로 적용하기 위함.
 */
public final class ViewChain implements Iterable<View> {
    /**
     * A shared chain with no views, for which every setter does nothing.
     */
    public static final ViewChain EMPTY = new ViewChain(null);
    private final Iterable<View> views;

    /**
     * A null iterable becomes an empty set; otherwise the views go through IterableConcat.nonNull.
     */
    private ViewChain(Iterable<? extends View> views) {
        if (views == null) {
            this.views = Collections.emptySet();
        } else {
            this.views = IterableConcat.nonNull((Iterable<View>) views);
        }
    }

    public static ViewChain of(View... views) {
        return fromIterable(Arrays.asList(views));
    }

    public static ViewChain fromIterable(Iterable<? extends View> views) {
        return new ViewChain(views);
    }

    /**
     * Ids in args are looked up with findViewById on the given view; see fromFinder for the
     * accepted argument types.
     */
    public static ViewChain withView(final View view, Object... args) {
        return fromFinder(new ViewFinder() {
            @Override
            public View findView(int id) {
                return view.findViewById(id);
            }
        }, args);
    }

    public static ViewChain withActivity(final Activity activity, Object... args) {
        return fromFinder(new ViewFinder() {
            @Override
            public View findView(int id) {
                return activity.findViewById(id);
            }
        }, args);
    }

    public static ViewChain withDialog(final Dialog dialog, Object... args) {
        return fromFinder(new ViewFinder() {
            @Override
            public View findView(int id) {
                return dialog.findViewById(id);
            }
        }, args);
    }

    /**
     * Looks ids up in the fragment's root view from getView().
     */
    public static ViewChain withFragment(final Fragment fragment, Object... args) {
        return withView(fragment.getView(), args);
    }

    /**
     * Arguments are handled in order. A Number is an id to look up, a View is added as is, and a
     * ViewChain has its views appended. Nulls are skipped, and any other type throws
     * IllegalArgumentException.
     */
    private static ViewChain fromFinder(ViewFinder finder, Object... args) {
        final List<View> views = new ArrayList<View>();
        for (Object obj : args) {
            if (obj == null) {
                continue;
            }
            View view = null;
            if (obj instanceof Number) {
                // Any Number type is accepted; it is converted with intValue() before the lookup.
                int id = ((Number) obj).intValue();

                view = finder.findView(id);
            } else if (obj instanceof View) {
                view = (View) obj;
            } else if (obj instanceof ViewChain) {
                ViewChain viewChain = (ViewChain) obj;
                IterableConcat.addAll(views, viewChain.views);
            } else {
                throw new IllegalArgumentException("Invalid argument " + obj);
            }
            // Catches an id lookup that returned null; the ViewChain branch leaves view null and
            // adds its views directly.
            if (view != null) {
                views.add(view);
            }
        }
        return ViewChain.fromIterable(views);
    }

    public ViewChain show() {
        return setVisibility(View.VISIBLE);
    }

    public ViewChain hide() {
        // INVISIBLE still takes up layout space, unlike gone().
        return setVisibility(View.INVISIBLE);
    }

    public ViewChain gone() {
        return setVisibility(View.GONE);
    }

    public ViewChain setVisibility(int visibility) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
        return this;
    }

    public ViewChain setEnabled(boolean state) {
        for (View view : views) {
            view.setEnabled(state);
        }
        return this;
    }

    public ViewChain setActivated(boolean state) {
        for (View view : views) {
            view.setActivated(state);
        }
        return this;
    }

    public ViewChain setPressed(boolean state) {
        for (View view : views) {
            view.setPressed(state);
        }
        return this;
    }

    public ViewChain setClickable(boolean state) {
        for (View view : views) {
            view.setClickable(state);
        }
        return this;
    }

    public ViewChain setBackground(Drawable drawable) {
        for (View view : views) {
            setBackgroundCompat(view, drawable);
        }
        return this;
    }

    public ViewChain applyActions(ViewAction... actions) {
        return applyActionList(Arrays.asList(actions));
    }

    /**
     * For each view in turn, every action is applied in the given order.
     */
    public ViewChain applyActionList(Iterable<? extends ViewAction> actions) {
        for (View view : views) {
            for (ViewAction action : actions) {
                action.set(view);
            }
        }
        return this;
    }

    /**
     * Uses setBackground on API 16 and above, and the older setBackgroundDrawable below that.
     */
    @TargetApi(16)
    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public Iterator<View> iterator() {
        return views.iterator();
    }

    private interface ViewFinder {
        public View findView(int id);
    }

    /**
     * 각각의 View 들에 대해 수행할 동작 정의
     */
    public interface ViewAction {
        /**
         * Called once for each view in the chain by applyActionList.
         */
        public void set(View view);
    }
}
