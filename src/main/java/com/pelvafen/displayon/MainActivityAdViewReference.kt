/*
 * Exposes the adView property of one MainActivity as a Kotlin mutable property reference whose get
 * and set act directly on the receiver.
 */
package com.pelvafen.displayon

import com.google.android.gms.ads.AdView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MainActivityAdViewReference(activity: MainActivity): MutablePropertyReference0(activity) {
    public override fun get(): Any? {
        return (this.receiver as MainActivity).adView
    }

    /**
     * A null or non-AdView value fails the cast.
     */
    public override fun set(value: Any?) {
        (this.receiver as MainActivity).adView = value as AdView
    }

    public override val name: String
        get() = "adView"

    public override fun getOwner(): KDeclarationContainer {
        // The owner is MainActivity's KClass, shared by all these references.
        return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    }

    public override fun getSignature(): String {
        return "getAdView()Lcom/google/android/gms/ads/AdView;"
    }
}
