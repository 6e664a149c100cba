package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f030067;
    public static final int cardCornerRadius = 0x7f030068;
    public static final int cardElevation = 0x7f030069;
    public static final int cardMaxElevation = 0x7f03006a;
    public static final int cardPreventCornerOverlap = 0x7f03006b;
    public static final int cardUseCompatPadding = 0x7f03006c;
    public static final int cardViewStyle = 0x7f03006d;
    public static final int contentPadding = 0x7f0300bc;
    public static final int contentPaddingBottom = 0x7f0300bd;
    public static final int contentPaddingLeft = 0x7f0300be;
    public static final int contentPaddingRight = 0x7f0300bf;
    public static final int contentPaddingTop = 0x7f0300c0;
    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f05004a;
    public static final int cardview_light_background = 0x7f05004b;
    public static final int cardview_shadow_end_color = 0x7f05004c;
    public static final int cardview_shadow_start_color = 0x7f05004d;
    private color() {}
  }

  public static final class dimen {
    /**  Amount of drawable padding added to the CardView content region to create space for the border shadow.  */
    public static final int cardview_compat_inset_shadow = 0x7f060070;
    /**  Default CardView elevation.  */
    public static final int cardview_default_elevation = 0x7f060071;
    /**  Default CardView content corner radius.  */
    public static final int cardview_default_radius = 0x7f060072;
    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f110015;
    public static final int CardView = 0x7f1100d2;
    public static final int CardView_Dark = 0x7f1100d3;
    public static final int CardView_Light = 0x7f1100d4;
    private style() {}
  }

  public static final class styleable {
    public static final int[] CardView = { 0x0101013f, 0x01010140, 0x7f030067, 0x7f030068, 0x7f030069, 0x7f03006a, 0x7f03006b, 0x7f03006c, 0x7f0300bc, 0x7f0300bd, 0x7f0300be, 0x7f0300bf, 0x7f0300c0 };
    public static final int CardView_android_minHeight = 1;
    /**  Minimum width of CardView.  */
    public static final int CardView_android_minWidth = 0;
    /**  Background color for CardView.  */
    public static final int CardView_cardBackgroundColor = 2;
    /**  Corner radius for CardView.  */
    public static final int CardView_cardCornerRadius = 3;
    /**  CardView's elevation.  */
    public static final int CardView_cardElevation = 4;
    /**  CardView's maximum elevation.  */
    public static final int CardView_cardMaxElevation = 5;
    /**  Whether CardView should add extra padding to content to avoid overlaps with the
 CardView corners.  */
    public static final int CardView_cardPreventCornerOverlap = 6;
    /**  Whether CardView should add extra padding on API 20 and lower to account for
 shadows.  */
    public static final int CardView_cardUseCompatPadding = 7;
    /**  Inner padding between the edges of the Card and children of the
CardView.  */
    public static final int CardView_contentPadding = 8;
    /**  Bottom padding to be used inside the CardView in addition to
 `contentPadding`.  */
    public static final int CardView_contentPaddingBottom = 9;
    /**  Left padding to be used inside the CardView in addition to
 `contentPadding`.  */
    public static final int CardView_contentPaddingLeft = 10;
    /**  Right padding to be used inside the CardView in addition to
 `contentPadding`.  */
    public static final int CardView_contentPaddingRight = 11;
    /**  Top padding to be used inside the CardView in addition to
 `contentPadding`.  */
    public static final int CardView_contentPaddingTop = 12;
    private styleable() {}
  }
}
