package net.talnevik.soundtrackofpes2015;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(GlideBuilder builder) {
		// Requests ARGB_8888 decoding, four bytes per pixel with full alpha.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
