/*
 * Declares an empty public class YSAnimator with no fields or methods.
 */
package com.fenvoza.campus_ads;

public class YSAnimator {
}
