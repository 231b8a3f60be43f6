/*
 * Integer identifiers for styles. The draggable layout style and the default bottom sheet dialog
 * style each have Dark and Light variants with the next consecutive values, and the dialog also
 * has a MaxHeight variant.
 */
package res;

public final class StyleIds {
  public static final int COUIDraggableVerticalLinearLayout = 0x7f120194;

  
  public static final int COUIDraggableVerticalLinearLayout_Dark = 0x7f120195;

  
  public static final int COUIDraggableVerticalLinearLayout_Light = 0x7f120196;

  
  public static final int COUIFitContentBottomSheetDialog = 0x7f120197;

  
  public static final int COUIHandleBottomSheetDialog = 0x7f120198;

  
  public static final int COUIPanelFragmentContainerStyle = 0x7f1201d5;

  
  public static final int DarkBottomSheetDialog = 0x7f1201fd;

  
  public static final int DefaultBottomSheetDialog = 0x7f1201ff;

  
  public static final int DefaultBottomSheetDialog_Dark = 0x7f120200;

  
  public static final int DefaultBottomSheetDialog_Light = 0x7f120201;

  
  public static final int DefaultBottomSheetDialog_MaxHeight = 0x7f120202;
}
