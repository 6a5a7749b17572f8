/*
 * Holds one pending enter/exit animation pair for the next onPause; a zero in either field means
 * none is set.
 */
package com.fenvoza.campus_ads;

/**
 * 保存界面切换动画，在 onPause 中通过 overridePendingTransition 使用后清除
 */
public class AnimCommon {
	public static int in = 0;
	public static int out = 0;

	public static void set(int enterAnim, int exitAnim) {
		in = enterAnim;
		out = exitAnim;
	}

	public static void clear() {
		in = 0;
		out = 0;
	}
}
