package com.beltelor.ulstracker;

public final class R {

	private R() {
	}

	public static final class id {
		private id() {
		}

		public static final int action_container = 2131099648;
		public static final int action_divider = 2131099649;
		public static final int action_image = 2131099650;
		public static final int action_text = 2131099651;
		public static final int actions = 2131099652;

		public static final int bottom = 2131099656;
		public static final int chronometer = 2131099660;
		public static final int end = 2131099663;
		public static final int icon = 2131099668;
		public static final int icon_group = 2131099669;
		public static final int info = 2131099670;
		public static final int line1 = 2131099673;
		public static final int line3 = 2131099674;
		public static final int none = 2131099675;
		public static final int normal = 2131099676;
		public static final int notification_background = 2131099677;
		public static final int notification_main_column = 2131099678;
		public static final int notification_main_column_container = 2131099679;
		public static final int right_icon = 2131099681;
		public static final int right_side = 2131099682;
		public static final int text = 2131099685;
		public static final int text2 = 2131099686;
		public static final int time = 2131099687;
		public static final int title = 2131099688;
		public static final int top = 2131099689;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 2131427328;

		public static final int status_bar_notification_info_overflow = 2131427329;
	}

	public static final class layout {

		private layout() {
		}

		public static final int notification_action = 2131230720;

		public static final int notification_action_tombstone = 2131230721;

		public static final int notification_template_custom_big = 2131230722;

		public static final int notification_template_icon_group = 2131230723;

		public static final int notification_template_part_chronometer = 2131230724;

		public static final int notification_template_part_time = 2131230725;
	}

	public static final class integer {
		private integer() {
		}

		public static final int status_bar_notification_info_maxnum = 2131165184;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int notification_action_background = 2131034132;
		public static final int notification_bg = 2131034133;
		public static final int notification_bg_low = 2131034134;
		public static final int notification_bg_low_normal = 2131034135;
		public static final int notification_bg_low_pressed = 2131034136;
		public static final int notification_bg_normal = 2131034137;
		public static final int notification_bg_normal_pressed = 2131034138;
		public static final int notification_icon_background = 2131034139;
		public static final int notification_template_icon_bg = 2131034140;
		public static final int notification_template_icon_low_bg = 2131034141;
		public static final int notification_tile_bg = 2131034142;
		public static final int notify_panel_notification_icon_bg = 2131034143;
	}

	public static final class dimen {
		private dimen() {
		}

		public static final int notification_action_icon_size = 2130968581;
		public static final int notification_action_text_size = 2130968582;
		public static final int notification_big_circle_margin = 2130968583;
		public static final int notification_content_margin_start = 2130968584;
		public static final int notification_large_icon_height = 2130968585;
		public static final int notification_large_icon_width = 2130968586;
		public static final int notification_main_column_padding_top = 2130968587;
		public static final int notification_media_narrow_margin = 2130968588;
		public static final int notification_right_icon_size = 2130968589;
		public static final int notification_right_side_padding_top = 2130968590;
		public static final int notification_small_icon_background_padding = 2130968591;
		public static final int notification_small_icon_size_as_large = 2130968592;
		public static final int notification_subtext_size = 2130968593;
		public static final int notification_top_pad = 2130968594;
		public static final int notification_top_pad_large_text = 2130968595;
	}

	public static final class color {
		private color() {
		}

		public static final int notification_action_color_filter = 2130903040;
		public static final int notification_icon_bg_color = 2130903041;
		public static final int ripple_material_light = 2130903042;
		public static final int secondary_text_default_material_light = 2130903043;
	}

	public static final class bool {
		private bool() {
		}

		public static final int abc_action_bar_embed_tabs = 2130837504;
	}
}
