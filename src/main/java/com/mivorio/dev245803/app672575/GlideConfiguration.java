package com.mivorio.dev245803.app672575;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    public GlideConfiguration() {
    }

    @Override
    public final void a(f_2 builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}
