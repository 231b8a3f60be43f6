/*
 * Integer identifiers for theme and view attributes, kept as named constants so other code can
 * refer to them without raw values. The arrays in StyleableIds repeat these identifiers, so a
 * value changed here has to change there too, or a lookup by index reads the wrong attribute.
 */
package res;

public final class AttrIds {
  public static final int couiBottomSheetDialogStyle =
      0x7f0401ca;

  
  public static final int couiDraggableVerticalLinearLayoutStyle =
      0x7f040273;

  
  public static final int couiHandleViewHasPressAnim = 0x7f04029b;

  
  public static final int couiIsHandlePanel = 0x7f0402c6;

  
  public static final int couiPanelLayoutWithShadowTint = 0x7f040313;

  
  public static final int couiShowMaxHeight = 0x7f04038d;

  
  public static final int dragViewIcon = 0x7f0404b7;

  
  public static final int dragViewTintColor = 0x7f0404b8;

  
  public static final int hasShadowNinePatchDrawable = 0x7f040572;

  
  /**
   * The four ignoreWindowInsets identifiers are consecutive and appear in this same order in
   * StyleableIds.IgnoreWindowInsetsFrameLayout.
   */
  public static final int ignoreWindowInsetsBottom = 0x7f04059f;

  
  public static final int ignoreWindowInsetsLeft = 0x7f0405a0;

  
  public static final int ignoreWindowInsetsRight = 0x7f0405a1;

  
  public static final int ignoreWindowInsetsTop = 0x7f0405a2;

  
  public static final int maxPanelHeight = 0x7f0406b0;

  
  public static final int panelBackground = 0x7f04072c;

  
  public static final int panelBackgroundTintColor = 0x7f04072d;

  
  public static final int panelDragViewIcon = 0x7f04072e;

  
  public static final int panelDragViewTintColor = 0x7f04072f;
}
