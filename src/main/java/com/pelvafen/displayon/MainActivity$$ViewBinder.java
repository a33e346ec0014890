/*
 * Connects eight view fields of a MainActivity to views found by resource id, and returns an
 * object that later clears them. bind looks up each required view in the given source through the
 * Finder, casts it to the field's type and stores it on the target. The returned InnerUnbinder
 * keeps that target and nulls the same eight fields when unbind is called, which may happen only
 * once per bind.
 */
package com.pelvafen.displayon;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        // Each lookup passes a description such as "field 'permissionLayout'", which the Finder
        // uses in its error if source has no view with that id, so one missing view stops the
        // whole bind.
        View view = finder.findRequiredView(source, R.id.main_permission_layout, "field 'permissionLayout'");
        // castView turns the plain View into the field's declared type, repeating the id and
        // description so a type mismatch reports the same field.
        target.permissionLayout = finder.castView(view, R.id.main_permission_layout, "field 'permissionLayout'");
        view = finder.findRequiredView(source, R.id.main_permission_switch, "field 'permissionSwitch'");
        target.permissionSwitch = finder.castView(view, R.id.main_permission_switch, "field 'permissionSwitch'");
        view = finder.findRequiredView(source, R.id.main_permission_warning_icon, "field 'permissionWarningIcon'");
        target.permissionWarningIcon = finder.castView(view, R.id.main_permission_warning_icon, "field 'permissionWarningIcon'");
        view = finder.findRequiredView(source, R.id.main_activity_switch, "field 'activitySwitch'");
        target.activitySwitch = finder.castView(view, R.id.main_activity_switch, "field 'activitySwitch'");
        view = finder.findRequiredView(source, R.id.main_sys_apps_switch, "field 'sysAppsSwitch'");
        target.sysAppsSwitch = finder.castView(view, R.id.main_sys_apps_switch, "field 'sysAppsSwitch'");
        view = finder.findRequiredView(source, R.id.main_warning, "field 'warningView'");
        target.warningView = finder.castView(view, R.id.main_warning, "field 'warningView'");
        view = finder.findRequiredView(source, R.id.main_app_list, "field 'appListView'");
        target.appListView = finder.castView(view, R.id.main_app_list, "field 'appListView'");
        view = finder.findRequiredView(source, R.id.main_adview, "field 'adView'");
        target.adView = finder.castView(view, R.id.main_adview, "field 'adView'");
        return unbinder;
    }

    protected static final class InnerUnbinder<T extends MainActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // target also serves as the "already cleared" marker: it is set to null at the end, so
            // a second unbind reaches this throw.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            // These are the backing fields of MainActivity's lateinit properties, so nulling them
            // makes its isInitialized guards false again and the guarded code skips these views.
            target.permissionLayout = null;
            target.permissionSwitch = null;
            target.permissionWarningIcon = null;
            target.activitySwitch = null;
            target.sysAppsSwitch = null;
            target.warningView = null;
            target.appListView = null;
            target.adView = null;
            target = null;
        }
    }
}
