/*
 * Integer identifiers for views, referenced by name when code looks a view up by id. The values
 * are distinct and rise in the order listed, so a new id must not reuse an existing value.
 */
package res;

public final class ViewIds {
  public static final int bottom_bar = 0x7f090081;

  
  public static final int bottom_sheet_dialog = 0x7f090082;

  
  public static final int bottom_sheet_toolbar = 0x7f090083;

  
  public static final int container = 0x7f0900c6;

  
  public static final int coordinator = 0x7f0900ce;

  
  /**
   * The two button dividers have consecutive ids and are told apart only by their numeric suffix.
   */
  public static final int coui_dialog_button_divider_1 = 0x7f0900e6;

  
  public static final int coui_dialog_button_divider_2 = 0x7f0900e7;

  
  public static final int coui_draggable_vertical_linear_layout = 0x7f0900e8;

  
  public static final int coui_panel_content_layout = 0x7f0900f4;

  
  public static final int divider_line = 0x7f090144;

  
  public static final int drag_img = 0x7f09014e;

  
  public static final int drag_layout = 0x7f09014f;

  
  public static final int first_panel_container = 0x7f090171;

  
  /**
   * panel_container, panel_content, panel_content_wrapper, panel_drag_bar and panel_outside take
   * consecutive values, in the same order as their names sort alphabetically.
   */
  public static final int panel_container = 0x7f09027b;

  
  public static final int panel_content = 0x7f09027c;

  
  public static final int panel_content_wrapper = 0x7f09027d;

  
  public static final int panel_drag_bar = 0x7f09027e;

  
  public static final int panel_outside = 0x7f09027f;

  
  public static final int select_dialog_listview = 0x7f090307;

  
  public static final int title_view_container = 0x7f09038f;

  
  public static final int toolbar = 0x7f090392;

  
  public static final int touch_outside = 0x7f090398;

  
  public static final int tv_drag_press_bg = 0x7f0903b2;
}
