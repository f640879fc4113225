package com.pelvevan.gpuimage;

public final class R {

	public static final class drawable {
		public static final int edge_burn = 0x7f020122;

		public static final int map_1977 = 0x7f020181;

		public static final int toaster_color_shift = 0x7f02020f;

		public static final int toaster_curves = 0x7f020210;

		public static final int toaster_metal = 0x7f020211;

		public static final int toaster_overlay_map_warm = 0x7f020212;

		public static final int toaster_soft_light = 0x7f020213;

		public static final int blowout_1977 = 0x7f020076;

		public static final int xpro_map = 0x7f020235;

		public static final int nashville_map = 0x7f02019a;

		public static final int if_inkwell = 0x7f02015f;

		public static final int if_hefe = 0x7f02015d;

		public static final int if_nashville = 0x7f020162;

		public static final int if_sutro = 0x7f020166;

		public static final int if_normal = 0x7f020163;

		public static final int if_amaro = 0x7f02015a;

		public static final int if_rise = 0x7f020164;

		public static final int blackboard_1024 = 0x7f020075;

		public static final int soft_light = 0x7f020203;

		public static final int overlay_map = 0x7f0201a6;

		public static final int lomo_map = 0x7f020180;

		public static final int rise_map = 0x7f0201c9;

		public static final int hefe_gradient_map = 0x7f020144;

		public static final int hefe_metal = 0x7f020146;

		public static final int hefe_soft_light = 0x7f020147;

		public static final int brannan_process = 0x7f02007d;

		public static final int if_1977 = 0x7f020159;

		public static final int if_xproii = 0x7f02016a;

		public static final int if_lomofi = 0x7f020160;

		public static final int brannan_screen = 0x7f02007e;

		public static final int valencia_map = 0x7f02021a;

		public static final int sutro_metal = 0x7f020207;

		public static final int valencia_gradient_map = 0x7f020219;

		public static final int icf_normal = 0x7f020158;

		public static final int if_lordkelvin = 0x7f020161;

		public static final int if_brannan = 0x7f02015b;

		public static final int hudson_map = 0x7f020149;

		public static final int sierra_map = 0x7f020200;

		public static final int kelvin_map = 0x7f02016f;

		public static final int earlybird_overlay_map = 0x7f020121;

		public static final int amaro_map = 0x7f020059;

		public static final int hudson_background = 0x7f020148;

		public static final int vignette_map = 0x7f02021e;

		public static final int sierra_vignette = 0x7f020201;

		public static final int if_sierra = 0x7f020165;

		public static final int earlybird_blowout = 0x7f02011f;

		public static final int walden_map = 0x7f020229;

		public static final int brannan_contrast = 0x7f02007b;

		public static final int brannan_luma = 0x7f02007c;

		public static final int if_earlybird = 0x7f02015c;

		public static final int sutro_edge_burn = 0x7f020206;

		public static final int sutro_curves = 0x7f020205;

		public static final int if_hudson = 0x7f02015e;

		public static final int if_toaster = 0x7f020167;

		public static final int if_valencia = 0x7f020168;

		public static final int if_walden = 0x7f020169;

		public static final int hefe_map = 0x7f020145;

		public static final int earlybird_map = 0x7f020120;

		public static final int inkwell_map = 0x7f02016d;

		public static final int brannan_blowout = 0x7f02007a;

		public static final int early_bird_curves = 0x7f02011e;
	}

	public static final class raw {
		public static final int tone_cuver_sample = 0x7f060014;

		public static final int ambiguous = 0x7f060000;

		public static final int custom_tone_curve = 0x7f060007;

		public static final int film = 0x7f060008;

		public static final int fresh = 0x7f060009;

		public static final int highcold = 0x7f06000a;

		public static final int lightblue = 0x7f06000b;

		public static final int lomo = 0x7f06000c;

		public static final int lovely = 0x7f06000d;

		public static final int nostalgic = 0x7f06000f;

		public static final int paleyellow = 0x7f060010;

		public static final int retro = 0x7f060011;

		public static final int rixi = 0x7f060012;

		public static final int stitch = 0x7f060013;

		public static final int warm = 0x7f060015;

		public static final int warmheart = 0x7f060016;

		public static final int morenstrengthened = 0x7f06000e;
	}
}
