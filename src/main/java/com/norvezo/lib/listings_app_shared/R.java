package com.norvezo.lib.listings_app_shared;

public final class R {
	public static final class drawable {
		public static int ic_launcher=0x7f02002f;
		public static int ic_maps_indicator_current_position=0x7f020030;
		public static int ic_maps_indicator_current_position_anim1=0x7f020031;
		public static int ic_maps_indicator_current_position_anim2=0x7f020032;
		public static int ic_maps_indicator_current_position_anim3=0x7f020033;
	}
	public static final class string {
		public static int google_analytics_acct_id=0x7f070000;
		public static int google_maps_api_key=0x7f070001;
		public static int google_maps_geocode_api_url=0x7f070002;
		public static int app_name=0x7f070004;
		public static int Loading=0x7f070003;
	}
	public static final class style {
		public static int DeviceNativeTheme=0x7f080001;
		public static int GoogleNativeThemeDark=0x7f080000;
	}
	public static final class color {
		public static int polyline_overlay_track=0x7f060000;
	}
	public static final class layout {
		public static int main=0x7f030004;
	}
	public static final class anim {
		public static int ic_maps_indicator_current_position_anim = 0x7f040000;
		public static int rotate_forever = 0x7f040001;
		public static int rotate_forever_b = 0x7f040002;
	}
}
