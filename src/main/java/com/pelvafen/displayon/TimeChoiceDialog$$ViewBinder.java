/*
 * Binds the two views the time choice dialog needs into its fields and returns an unbinder that
 * clears them again. bind looks up each required view by id in source, casts it and assigns it.
 * The unbinder keeps the target until unbind nulls both fields and then drops the target.
 */
package com.pelvafen.displayon;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class TimeChoiceDialog$$ViewBinder<T extends TimeChoiceDialog> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {

        InnerUnbinder<T> ub = new InnerUnbinder<>(target);

        View view = finder.findRequiredView(source, R.id.main_warning, "field 'warningLabel'");
        target.warningLabel = finder.castView(view, R.id.main_warning, "field 'warningLabel'");

        view = finder.findRequiredView(source, R.id.time_choice_items, "field 'timeItems'");
        target.timeItems = finder.castView(view, R.id.time_choice_items, "field 'timeItems'");

        return ub;
    }

    protected static final class InnerUnbinder<T extends TimeChoiceDialog> implements Unbinder
    {
        protected InnerUnbinder( T target ) {
            mTarget = target;
        }

        @Override
        public final void unbind()
        {
            // A second unbind call throws, because the first one sets mTarget to null at the end.
            if (mTarget == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }

            mTarget.warningLabel = null;
            mTarget.timeItems = null;

            mTarget = null;
        }

        private T mTarget;
    }
}
