/*
 * Each int array lists attribute identifiers from AttrIds for one styleable, in ascending order,
 * and each int constant is the index of one attribute within its array, named array_attribute.
 * Lookups read an attribute from the obtained styled values by that index, so the order of an
 * array and its index constants must change together.
 */
package res;

public final class StyleableIds {
  /**
   * Index 0 here points at 0x7f04029b, the first entry of the COUIBottomSheetDialog array below,
   * which AttrIds names couiHandleViewHasPressAnim.
   */
  public static final int COUIBottomSheetDialog_couiHandleViewHasPressAnim = 0;

  
  public static final int COUIBottomSheetDialog_couiIsHandlePanel = 1;

  
  public static final int COUIBottomSheetDialog_couiShowMaxHeight = 2;

  
  public static final int COUIBottomSheetDialog_panelBackground = 3;

  
  public static final int COUIBottomSheetDialog_panelBackgroundTintColor = 4;

  
  public static final int COUIBottomSheetDialog_panelDragViewIcon = 5;

  
  public static final int COUIBottomSheetDialog_panelDragViewTintColor = 6;

  
  public static final int COUIDraggableVerticalLinearLayout_dragViewIcon = 0;

  
  public static final int COUIDraggableVerticalLinearLayout_dragViewTintColor = 1;

  
  public static final int COUIDraggableVerticalLinearLayout_hasShadowNinePatchDrawable = 2;

  
  /**
   * Its array has a single entry, so 0 is the only valid index.
   */
  public static final int COUIPanelPercentFrameLayout_maxPanelHeight = 0;

  
  public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsBottom = 0;

  
  public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsLeft = 1;

  
  public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsRight = 2;

  
  public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsTop = 3;

  
  public static final int[] COUIBottomSheetDialog = {
    0x7f04029b, 0x7f0402c6, 0x7f04038d, 0x7f04072c,
    0x7f04072d, 0x7f04072e, 0x7f04072f
  };

  
  public static final int[] COUIDraggableVerticalLinearLayout = {
    0x7f0404b7, 0x7f0404b8, 0x7f040572
  };

  
  public static final int[] COUIPanelPercentFrameLayout = {
    0x7f0406b0
  };

  
  public static final int[] IgnoreWindowInsetsFrameLayout = {
    0x7f04059f, 0x7f0405a0, 0x7f0405a1, 0x7f0405a2
  };
}
