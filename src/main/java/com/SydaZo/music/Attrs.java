package com.SydaZo.music;

/**
 * The attribute sets of the app's own views, in the order their indices are read.
 */
public final class Attrs
{
	private Attrs() {}

	public static final class Styleable
	{
		private Styleable() {}

		/**
		 * 0 width/height flags, 1 height ratio, 2 ancestor id, 3 width ratio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
