/*
 * Exposes the activitySwitch property of one MainActivity as a Kotlin mutable property reference,
 * with get and set acting directly on the receiver's property.
 */
package com.pelvafen.displayon

import android.widget.Switch

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MainActivityActivitySwitchReference(activity: MainActivity): MutablePropertyReference0(activity) {
    public override fun get(): Any? {
        // Throws if the lateinit property is still unset.
        return (this.receiver as MainActivity).activitySwitch
    }

    public override fun set(value: Any?) {
        (this.receiver as MainActivity).activitySwitch = value as Switch
    }

    public override val name: String
        get() = "activitySwitch"

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    }

    public override fun getSignature(): String {
        // JVM getter name and descriptor; it returns a Switch.
        return "getActivitySwitch()Landroid/widget/Switch;"
    }
}
