package com.motorola.android.extdispservice;

public final class R {
	public static final class attr {
	}

	public static final class string {
		public static final int tvout_ntsc = 0x7f020000;
		public static final int tvout_pal = 0x7f020001;
	}
}
