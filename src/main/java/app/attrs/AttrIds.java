package app.attrs;

/**
 * Integer attribute ids, read through these static fields.
 */
public abstract class AttrIds {
	public static final int alpha;

	public static final int font = 2130969105;

	public static final int fontProviderAuthority = 2130969107;

	public static final int fontProviderCerts = 2130969108;

	public static final int fontProviderFetchStrategy = 2130969109;

	public static final int fontProviderFetchTimeout = 2130969110;

	public static final int fontProviderPackage = 2130969111;

	public static final int fontProviderQuery = 2130969112;

	public static final int fontProviderSystemFontFamily = 2130969113;

	public static final int fontStyle = 2130969114;

	public static final int fontVariationSettings = 2130969115;

	public static final int fontWeight = 2130969116;

	public static final int lStar;

	public static final int nestedScrollViewStyle;

	public static final int queryPatterns = 2130969527;

	public static final int shortcutMatchRequired = 2130969580;

	public static final int ttcIndex = 2130969845;

	/**
	 * These three are assigned here, not at declaration, so they are not compile-time constants
	 * and other classes read them at run time instead of copying the value in.
	 */
	static
	{
		alpha = 2130968628;
		lStar = 2130969216;
		nestedScrollViewStyle = 2130969451;
	}
}
