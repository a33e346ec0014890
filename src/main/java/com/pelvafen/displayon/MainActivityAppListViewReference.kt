/*
 * Exposes the appListView property of one MainActivity as a Kotlin mutable property reference
 * whose get and set act directly on the receiver.
 */
package com.pelvafen.displayon

import android.widget.ListView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MainActivityAppListViewReference(activity: MainActivity): MutablePropertyReference0(activity) {
    public override fun get(): Any? {
        // Throws if the lateinit property is still unset.
        return (this.receiver as MainActivity).appListView
    }

    public override fun set(value: Any?) {
        (this.receiver as MainActivity).appListView = value as ListView
    }

    public override val name: String
        get() = "appListView"

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    }

    public override fun getSignature(): String {
        // JVM getter name and descriptor; it returns a ListView.
        return "getAppListView()Landroid/widget/ListView;"
    }
}
