/**
 * Derives constants once, when the interface initializes, in textual order, from Game.layoutSize,
 * Game.blockSize, Config.fixedShift and the Util scaling helpers. Layout values multiply before
 * dividing, so integer truncation comes last: with a layoutSize of 240, lineSpacing is 12 * 240 /
 * 360 = 8. Values such as iconSize are fixed-point fractions; for example, a fixedShift of 8 gives
 * (10 << 8) / 100 = 25, about a tenth. menuWidth and contentsInactive are filled by calling the
 * two static helpers during initialization, which yield Util.scaleTime(300) and true.
 */
interface UiMetrics
{
	int lineSpacing = 12 * Game.layoutSize / 360;
	
	int cursorPos = Util.scaleTime(150);
	int cursorWait = Util.scaleTime(1000);	
	int specialWait = Util.scaleTime(800);
	int extraSlow = Util.scaleTime(8000);	
	int gameFadeIn = Util.scaleTime(4000);
	
	int menuWidth = initMenuWidth();
	
	static int initMenuWidth()
	{
		int[] LEVEL_CONSTS = new int[] {
			2, 2, 1		
		};
		
		int[][] spawnRows = new int[][] {
			{ 
				Util.scaleTime(400), Util.scaleTime(300), Util.scaleTime(200)
			},
			{
				Util.scaleTime(600), Util.scaleTime(450), Util.scaleTime(300)
			},
			{
				Util.scaleTime(600), Util.scaleTime(450), Util.scaleTime(300)
			},
			{
				Util.scaleTime(800), Util.scaleTime(600), Util.scaleTime(400)
			},
			{
				Util.scaleTime(200), Util.scaleTime(150), Util.scaleTime(100)
			}
		};
		
		return Util.scaleTime(300);
	}
	
	int shortDelay = Util.scaleTime(400);
	int menuHeight = Util.scaleTime(800);

	int buttonDelay = Util.scaleSize(200);
	
	int labelWidth = Game.layoutSize * 30 / 360;
	
	int iconSize = (10 << Config.fixedShift) / 100;
	int xPadding = (25 << Config.fixedShift) / 100;
	int yPadding = (25 << Config.fixedShift) / 100;
	int ySpacing = (Game.layoutSize * 30 / 360);
	
	int xRange = Util.scaleSize(120);	
	int xStep = Util.scaleSize(150);
	int menu2Y = Util.scaleTime(2000);
	int birdTime = Util.scaleTime(3000);	
		
	int frameWidth = Util.scaleSize(280);
	int frameGap = Util.scaleSize(100);
	
	int wsWidth = Game.blockSize * 12 / 10;
	int wsPadding = (Game.blockSize << 2) / 10;
	int wsHeight = Game.blockSize * 7 / 5;
	
	int pieWidth = Game.blockSize * 3 / 2;
	int pieOffset = Util.scaleSize(100);
	int aboutX = Util.scaleSize(240);
	int pieY = ((Game.blockSize << 2) / 2);
	int pieHeight = Game.blockSize * 3 / 3;	

	int iconY = Util.scaleSize(100);
	int gradeY = Util.scaleSize(280);
	
	int logoHeight = Game.blockSize * 5;
		
	int shakeTime = Game.layoutSize * 50 / 360;
		
	int pauseWait = Game.layoutSize * 9 / 360;
	int[] KEY_OFFSETS = new int[] {
			0, 0, 50, 60, 30, 45, 50, 60, 50, 60, 40, 55, 40, 55, 0, 0
	};
	

	int rollTime = Game.blockSize * 99 / 10;
	int cutSceneTime = Util.scaleTime(3000); 
	int tutorialY = Game.blockSize * 6 / 10;
	
	int[] tutorialSizes = new int[] {
		2, 3, 4, 5
	};
	
	int rotateX = Util.scaleTime(1200);
	
	int programX = Util.scaleSize(8);
	
	boolean contentsInactive = initReady();
	
	static boolean initReady()
	{
		int[] READY_ITEMS = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 1, 1
		};
	
		return true;
	}
}
