/**
 * Derives two constants from the screen height: a height scaled as 70 per 320, and the height less
 * 30.
 */
interface LayoutMetrics
{
	int itemHeight = 70 * Config.screenHeight / 320;
	
	int topMargin = Config.screenHeight - 30;
}
