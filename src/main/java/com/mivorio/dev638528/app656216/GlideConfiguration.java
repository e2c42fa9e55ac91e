package com.mivorio.dev638528.app656216;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Sets the builder's decode format to PREFER_ARGB_8888.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
