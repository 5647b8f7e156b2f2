/*
 * Declares an empty, non-extendable class with no fields or methods.
 */
package com.melraro.android.babyonline.alipay.helper;

public final class Keys {}
