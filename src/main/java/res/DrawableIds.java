/*
 * Integer identifiers for drawable resources: a menu background, panel backgrounds with and
 * without shadow, a nine-patch shadow background, the drag view and a press shadow.
 */
package res;

public final class DrawableIds {
  public static final int coui_menu_background = 0x7f0802f0;

  
  public static final int coui_panel_bg_with_shadow = 0x7f080305;

  
  public static final int coui_panel_bg_without_shadow = 0x7f080306;

  
  public static final int coui_panel_drag_view = 0x7f080307;

  
  public static final int coui_panel_nine_patch_bg_with_shadow = 0x7f08030a;

  
  public static final int coui_pannel_press_shadow_bg = 0x7f08030b;
}
