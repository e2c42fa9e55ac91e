/*
 * Gathers the generated styleable arrays for TintableImageView, SlidingPanel and
 * ScrimInsetsFrameLayout under one class; neither class can be instantiated.
 */
package com.mivorio.dev638528.app656216;

/**
 * The styleable attribute arrays of the app's custom views.
 */
public final class ResourceAttrs {
	private ResourceAttrs() {
	}

	public static final class Styleable {
		private Styleable() {
		}

		public static final int[] TintableImageView = R.styleable.TintableImageView;
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
