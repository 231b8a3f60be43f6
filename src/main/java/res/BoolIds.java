/*
 * Integer identifiers for three boolean resources, referenced by name in place of raw values.
 */
package res;

public final class BoolIds {
  public static final int is_coui_bottom_sheet_dialog_in_big_screen
      = 0x7f050009;

  
  public static final int is_coui_bottom_sheet_ime_adjust_in_constraint_layout
      = 0x7f05000a;

  
  public static final int is_ignore_nav_height_in_panel_ime_adjust = 0x7f05000c;
}
