package com.fenmevia.quranmajeed.ameershamim;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

// Decode images with 32-bit ARGB_8888 color depth.
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) { 
	   builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
