/*
 * Integer identifiers for layout resources used by name; the bottom sheet dialog layout has a
 * separate max_height variant, and the panel view layout a tiny variant.
 */
package res;

public final class LayoutIds {
  public static final int coui_bottom_sheet_dialog = 0x7f0c0030;

  
  public static final int coui_bottom_sheet_dialog_max_height = 0x7f0c0031;

  
  public static final int coui_list_bottom_sheet_dialog_layout = 0x7f0c006e;

  
  public static final int coui_panel_layout = 0x7f0c007f;

  
  public static final int coui_panel_view_layout = 0x7f0c0080;

  
  public static final int coui_panel_view_layout_tiny = 0x7f0c0081;

  
  public static final int design_bottom_sheet_dialog = 0x7f0c00d1;
}
