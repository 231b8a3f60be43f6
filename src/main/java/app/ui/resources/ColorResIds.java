/*
 * Holds a flat table of named int constants for color-related resource names, with no methods and
 * no state beyond these values. Each field is a static final int set from a literal, so the Java
 * compiler treats it as a constant and copies the number into every class that reads it; a changed
 * value reaches those classes only when they are recompiled too. The fields are listed
 * alphabetically by name, and their values rise strictly in the same order, with gaps between
 * groups.
 */
package app.ui.resources;

/**
 * Declared final so it cannot be subclassed; every member is static, so callers read the values
 * through the class name and need no instance.
 */
public final class ColorResIds {
	/**
	 * The lowest value. The next field jumps from 0x7f0600af to 0x7f0600b2, skipping two numbers,
	 * so these ids are not a dense index and no id should be computed from another by adding an
	 * offset.
	 */
	public static final int calendar_picker_day_hint_color = 0x7f0600af;
	public static final int cardview_dark_background = 0x7f0600b2;
	public static final int cardview_light_background = 0x7f0600b3;
	public static final int cardview_shadow_end_color = 0x7f0600b4;
	public static final int cardview_shadow_start_color = 0x7f0600b5;
	/**
	 * The four chip entries run contiguously from 0x7f0600b6 to 0x7f0600b9, directly after the
	 * cardview run ends at 0x7f0600b5.
	 */
	public static final int chip_checked_background_color = 0x7f0600b6;
	public static final int chip_checked_text_color = 0x7f0600b7;
	public static final int chip_checked_text_disable_color = 0x7f0600b8;
	public static final int chip_unchecked_background_color = 0x7f0600b9;
	/**
	 * A step of 0x1fb (507) from 0x7f0600b9 to 0x7f0602b4. The chip and coui_chip names look
	 * alike, but they are distinct ids and cannot stand in for each other.
	 */
	public static final int coui_chip_background_color = 0x7f0602b4;
	public static final int coui_chip_text_color = 0x7f0602b5;
	/**
	 * Eleven contiguous entries, 0x7f060487 to 0x7f060491. The last four names end in _selector,
	 * but the field type is the same plain int, so nothing here tells a selector id from a single
	 * color id.
	 */
	public static final int coui_floating_button_disabled_color = 0x7f060487;
	public static final int coui_floating_button_elevation_color = 0x7f060488;
	public static final int coui_floating_button_label_broader_color = 0x7f060489;
	public static final int coui_floating_button_label_ripple_color = 0x7f06048a;
	public static final int coui_floating_button_label_text_color = 0x7f06048b;
	public static final int coui_floating_button_label_text_color_disable = 0x7f06048c;
	public static final int coui_floating_button_label_text_color_enable = 0x7f06048d;
	public static final int coui_floating_button_main_button_color_selector = 0x7f06048e;
	public static final int coui_floating_button_secondary_button_color_selector = 0x7f06048f;
	public static final int coui_floating_button_text_color_selector = 0x7f060490;
	public static final int coui_floating_button_translate_button_color_selector = 0x7f060491;
	/**
	 * Sixteen contiguous entries, 0x7f0604b2 to 0x7f0604c1. Many come as a base name plus _dark
	 * and _light variants, and each variant is a separate constant. Nothing in this class links a
	 * variant to its base, so the caller must pick the right one for a theme.
	 */
	public static final int coui_lock_pattern_dot_color = 0x7f0604b2;
	public static final int coui_lock_pattern_dot_dark_color = 0x7f0604b3;
	public static final int coui_lock_pattern_dot_light_color = 0x7f0604b4;
	public static final int coui_lock_pattern_error_color = 0x7f0604b5;
	public static final int coui_lock_pattern_error_dark_color = 0x7f0604b6;
	public static final int coui_lock_pattern_error_light_color = 0x7f0604b7;
	public static final int coui_lock_pattern_launcher_dot_color = 0x7f0604b8;
	public static final int coui_lock_pattern_launcher_error_color = 0x7f0604b9;
	public static final int coui_lock_pattern_launcher_path_color = 0x7f0604ba;
	public static final int coui_lock_pattern_launcher_success_color = 0x7f0604bb;
	public static final int coui_lock_pattern_path_color = 0x7f0604bc;
	public static final int coui_lock_pattern_path_dark_color = 0x7f0604bd;
	public static final int coui_lock_pattern_path_light_color = 0x7f0604be;
	public static final int coui_lock_pattern_success_color = 0x7f0604bf;
	public static final int coui_lock_pattern_success_dark_color = 0x7f0604c0;
	public static final int coui_lock_pattern_success_light_color = 0x7f0604c1;
	/**
	 * Twenty-one contiguous entries, 0x7f0604d6 to 0x7f0604ea. The variants are uneven:
	 * dark_word_text_normal has a base and a _light form, but dark_word_text_press has only a
	 * _dark form. Do not assume every base name has both variants.
	 */
	public static final int coui_numeric_keyboard_dark_letter_color = 0x7f0604d6;
	public static final int coui_numeric_keyboard_dark_letter_dark_color = 0x7f0604d7;
	public static final int coui_numeric_keyboard_dark_letter_light_color = 0x7f0604d8;
	public static final int coui_numeric_keyboard_dark_line_color = 0x7f0604d9;
	public static final int coui_numeric_keyboard_dark_line_dark_color = 0x7f0604da;
	public static final int coui_numeric_keyboard_dark_line_light_color = 0x7f0604db;
	public static final int coui_numeric_keyboard_dark_number_color = 0x7f0604dc;
	public static final int coui_numeric_keyboard_dark_number_dark_color = 0x7f0604dd;
	public static final int coui_numeric_keyboard_dark_number_light_color = 0x7f0604de;
	public static final int coui_numeric_keyboard_dark_number_press_color = 0x7f0604df;
	public static final int coui_numeric_keyboard_dark_number_press_dark_color = 0x7f0604e0;
	public static final int coui_numeric_keyboard_dark_number_press_light_color = 0x7f0604e1;
	public static final int coui_numeric_keyboard_dark_word_text_normal_color = 0x7f0604e2;
	public static final int coui_numeric_keyboard_dark_word_text_normal_light_color = 0x7f0604e3;
	public static final int coui_numeric_keyboard_dark_word_text_press_dark_color = 0x7f0604e4;
	public static final int coui_numeric_keyboard_letter_color = 0x7f0604e5;
	public static final int coui_numeric_keyboard_line_color = 0x7f0604e6;
	public static final int coui_numeric_keyboard_number_color = 0x7f0604e7;
	public static final int coui_numeric_keyboard_number_press_color = 0x7f0604e8;
	public static final int coui_numeric_keyboard_word_text_normal_color = 0x7f0604e9;
	public static final int coui_numeric_keyboard_word_text_press_color = 0x7f0604ea;
	/**
	 * Numbering continues straight on from 0x7f0604ea to 0x7f0604eb. Of these five entries,
	 * trace_dot has both _light and _dark forms, but dot has only _light.
	 */
	public static final int coui_page_indicator_dot_color = 0x7f0604eb;
	public static final int coui_page_indicator_dot_color_light = 0x7f0604ec;
	public static final int coui_page_indicator_trace_dot_color = 0x7f0604ed;
	public static final int coui_page_indicator_trace_dot_color_light = 0x7f0604ee;
	public static final int coui_page_indicator_trace_dot_dark_color = 0x7f0604ef;
	/**
	 * A lone entry at 0x7f06052b, with gaps on both sides: the value before is 0x7f0604ef and the
	 * value after is 0x7f060561.
	 */
	public static final int coui_primary_text_inverse_when_activated_material_light = 0x7f06052b;
	/**
	 * Thirty-five contiguous entries, 0x7f060561 to 0x7f060583, the largest group. Because every
	 * value in the class is a distinct constant, these fields can serve as switch case labels. Two
	 * fields with an equal value would make such a switch fail to compile.
	 */
	public static final int coui_seekbar_background_color_disabled = 0x7f060561;
	public static final int coui_seekbar_background_color_disabled_dark = 0x7f060562;
	public static final int coui_seekbar_background_color_disabled_light = 0x7f060563;
	public static final int coui_seekbar_background_color_normal = 0x7f060564;
	public static final int coui_seekbar_background_color_normal_dark = 0x7f060565;
	public static final int coui_seekbar_background_highlight_color = 0x7f060566;
	public static final int coui_seekbar_background_selector = 0x7f060567;
	public static final int coui_seekbar_background_selector_dark = 0x7f060568;
	public static final int coui_seekbar_background_selector_light = 0x7f060569;
	public static final int coui_seekbar_mark_active_anim_end = 0x7f06056a;
	public static final int coui_seekbar_mark_inactive_anim_end = 0x7f06056b;
	public static final int coui_seekbar_popup_text_color = 0x7f06056c;
	public static final int coui_seekbar_progress_color_disabled = 0x7f06056d;
	public static final int coui_seekbar_progress_color_disabled_dark = 0x7f06056e;
	public static final int coui_seekbar_progress_color_disabled_light = 0x7f06056f;
	public static final int coui_seekbar_progress_color_normal = 0x7f060570;
	public static final int coui_seekbar_progress_color_normal_dark = 0x7f060571;
	public static final int coui_seekbar_progress_dark_color_disabled = 0x7f060572;
	public static final int coui_seekbar_progress_light_color_disabled = 0x7f060573;
	public static final int coui_seekbar_progress_selector = 0x7f060574;
	public static final int coui_seekbar_progress_selector_dark = 0x7f060575;
	public static final int coui_seekbar_progress_selector_light = 0x7f060576;
	public static final int coui_seekbar_secondary_progress_color = 0x7f060577;
	public static final int coui_seekbar_shadow_color = 0x7f060578;
	public static final int coui_seekbar_text_color = 0x7f060579;
	public static final int coui_seekbar_thumb_color = 0x7f06057a;
	public static final int coui_seekbar_thumb_color_disabled = 0x7f06057b;
	public static final int coui_seekbar_thumb_color_disabled_dark = 0x7f06057c;
	public static final int coui_seekbar_thumb_color_selector = 0x7f06057d;
	public static final int coui_seekbar_thumb_color_selector_dark = 0x7f06057e;
	public static final int coui_seekbar_thumb_shadow_color = 0x7f06057f;
	public static final int coui_seekbar_thumb_shadow_color_dark = 0x7f060580;
	public static final int coui_seekbar_thumb_shadow_color_light = 0x7f060581;
	public static final int coui_seekbar_tick_mark_color = 0x7f060582;
	public static final int coui_seekbar_tick_mark_color_dark = 0x7f060583;
	/**
	 * Continues directly after the seekbar run, at 0x7f060584 and 0x7f060585.
	 */
	public static final int coui_selected_background_color = 0x7f060584;
	public static final int coui_selected_background_dark_color = 0x7f060585;
	/**
	 * Seven values are skipped here (0x7f060586 to 0x7f06058c). Of these eight entries, the two
	 * transparent names have no _dark or _light forms.
	 */
	public static final int coui_simple_lock_filled_rectangle_icon_color = 0x7f06058d;
	public static final int coui_simple_lock_filled_rectangle_icon_dark_color = 0x7f06058e;
	public static final int coui_simple_lock_filled_rectangle_icon_light_color = 0x7f06058f;
	public static final int coui_simple_lock_outlined_rectangle_icon_color = 0x7f060590;
	public static final int coui_simple_lock_outlined_rectangle_icon_dark_color = 0x7f060591;
	public static final int coui_simple_lock_outlined_rectangle_icon_light_color = 0x7f060592;
	public static final int coui_simple_lock_transparent_filled_rectangle_icon_color = 0x7f060593;
	public static final int coui_simple_lock_transparent_outlined_rectangle_icon_color = 0x7f060594;
	/**
	 * Seven contiguous entries, 0x7f06059c to 0x7f0605a2. snack_bar_background and
	 * snack_bar_background_color are separate ids with different values, not aliases.
	 */
	public static final int coui_snack_bar_action_text_color = 0x7f06059c;
	public static final int coui_snack_bar_action_text_disable = 0x7f06059d;
	public static final int coui_snack_bar_action_text_enable = 0x7f06059e;
	public static final int coui_snack_bar_action_text_selector = 0x7f06059f;
	public static final int coui_snack_bar_background = 0x7f0605a0;
	public static final int coui_snack_bar_background_color = 0x7f0605a1;
	public static final int coui_snack_bar_background_shadow_color = 0x7f0605a2;
	/**
	 * Four contiguous entries, 0x7f0605bd to 0x7f0605c0.
	 */
	public static final int coui_tool_tips_background_color = 0x7f0605bd;
	public static final int coui_tool_tips_delete_icon_bg_color = 0x7f0605be;
	public static final int coui_tool_tips_delete_icon_color = 0x7f0605bf;
	public static final int coui_tool_tips_shadow_color = 0x7f0605c0;
	/**
	 * The highest value. It skips 0x7f0605c1 yet still keeps the alphabetical order, since
	 * "toptips" sorts after "tool_tips". A new field added by name order should get a value that
	 * keeps the sequence rising.
	 */
	public static final int coui_toptips_background = 0x7f0605c2;
}
