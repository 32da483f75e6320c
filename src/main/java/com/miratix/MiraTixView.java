/*
 * Surface that displays the game. repaint locks the surface canvas and clears it to black. It
 * copies the AndroidSystem back-buffer bitmap from its game rectangle to its screen rectangle at
 * an offset, optionally overlays an on-screen joystick, and posts the frame. Touches go to
 * AndroidSystem and, while the joystick is shown, are hit-tested against the joystick's collision
 * areas and turned into key presses and releases on the current display. The constructor needs
 * AndroidSystem's screen size and MiraTixActivity.getInstance to be set already, which the
 * activity does before creating it.
 */
package com.miratix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.miratix.achieve.AndroidSystem;
import com.miratix.animation.AnimPlayer;
import com.miratix.animation.CollisionArea;
import com.miratix.animation.Frame;
import com.miratix.animation.Rectangle;
import com.miratix.tool.multipoint.WrapMotionEvent;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class MiraTixView extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Number, star and pound keys use their character codes, so KEY_NUM5 is '5', which is 53.
	 * Direction, fire and soft keys use negative codes, so no key code is 0, and keyPoint uses 0
	 * to mean no key held.
	 */
	public static final int KEY_NUM0 = '0';
	public static final int KEY_NUM1 = '1';
	public static final int KEY_NUM2 = '2';
	public static final int KEY_NUM3 = '3';
	public static final int KEY_NUM4 = '4';
	public static final int KEY_NUM5 = '5';
	public static final int KEY_NUM6 = '6';
	public static final int KEY_NUM7 = '7';
	public static final int KEY_NUM8 = '8';
	public static final int KEY_NUM9 = '9';
	public static final int KEY_STAR = '*';
	public static final int KEY_POUND = '#';

	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_FIRE = -5;
	public static final int KEY_CMDLEFT = -6;
	public static final int KEY_CMDRIGHT = -7;

	/**
	 * Opened by a touch release over joystick area 18.
	 */
	public String vendor = "market://search?q=pub:samplestudio";
	
	public Paint mPaint = new Paint();
	
	public SurfaceHolder mHolder;

	public Graphics g;

	/**
	 * Copied from the static field at construction, so a later change to AndroidSystem.instance is
	 * not seen here.
	 */
	public AndroidSystem system = AndroidSystem.instance;

	public MiraTixView(Context context) {
		super(context);
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// repaint assigns a freshly locked canvas to g before each paint, so drawing does not
		// depend on this first canvas.
		g = new Graphics(mHolder.lockCanvas());

		if (AndroidSystem.useJoyStick) {
			if (AndroidSystem.landScape) {
				joystick = new AnimPlayer("/joystick/JoyStick.bin",true);
			}
			else{
				joystick = new AnimPlayer("/joystick/JoyStick.bin",true);
			}
			
			// Frame 0's collision areas are reformed with the screen center, the same anchor
			// paintJoyStick draws at, for example (240, 160) on a 480x320 screen.
			collisions = Frame.reformCollisionAreas(joystick.getFrame(0).getCollisionAreas(),
					AndroidSystem.SCREEN_WIDTH >> 1, AndroidSystem.SCREEN_HEIGHT >> 1);
		}
		
		
		// Collects every activity that appears in the launcher into mApps.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mApps = MiraTixActivity.getInstance().getPackageManager().queryIntentActivities(mainIntent,0);
	}
	public List<ResolveInfo> mApps;

	public void surfaceCreated(SurfaceHolder holder) {

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void draw(Context mContext,GL10 gl){

	}
	
	/**
	 * Draws one frame only if a canvas can be locked. When lockCanvas returns null, for example
	 * before the surface exists, the frame is skipped and a message is logged. The canvas is
	 * posted only after paint returns.
	 */
	public void repaint() {
		Canvas c = mHolder.lockCanvas();

		if (c != null) {
			g.canvas = c;
			// A black fill over the whole screen size clears the previous frame before the game
			// bitmap is drawn.
			g.setColor(0x000000);
			g.fillRect(0, 0, AndroidSystem.SCREEN_WIDTH,
					AndroidSystem.SCREEN_HEIGHT);
			paint(g);
			mHolder.unlockCanvasAndPost(c);

		} else
			System.out.println(c + " canvas paint error!");
	}

	public CollisionArea collisions[];
	private int keyPoint;
	public AnimPlayer joystick;

	/**
	 * Maps collision-area index to key code: area 0 is KEY_UP, area 9 is KEY_FIRE and area 17 is
	 * KEY_NUM8. paintJoyStick draws frame i+1 for the key at index i, so both must keep this
	 * order.
	 */
	public int reflectOrder[] = { 
			KEY_UP,		KEY_DOWN, 	KEY_LEFT,		KEY_RIGHT,
			KEY_NUM1, 	KEY_NUM3, 	KEY_NUM7, 		KEY_NUM9,
			KEY_NUM0, 	KEY_FIRE, 	KEY_STAR, 		KEY_POUND, 
			KEY_CMDLEFT,KEY_CMDRIGHT,KEY_NUM2, 		KEY_NUM4, 
			KEY_NUM6, 	KEY_NUM8
	};

	/**
	 * Draws the frame for the held key, always at the screen center. For example, KEY_FIRE at
	 * index 9 draws frame 10, and keyPoint 0 draws frame 0.
	 */
	private void paintJoyStick(Graphics g) {
		
		if( keyPoint==KEY_UP )
			joystick.getFrame(1).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_DOWN )
			joystick.getFrame(2).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_LEFT )
			joystick.getFrame(3).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_RIGHT )
			joystick.getFrame(4).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_NUM1 )
			joystick.getFrame(5).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_NUM3 )
			joystick.getFrame(6).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_NUM7 )
			joystick.getFrame(7).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_NUM9 )
			joystick.getFrame(8).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_NUM0 )
			joystick.getFrame(9).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_FIRE )
			joystick.getFrame(10).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_STAR )
			joystick.getFrame(11).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_POUND )
			joystick.getFrame(12).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_CMDLEFT )
			joystick.getFrame(13).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_CMDRIGHT )
			joystick.getFrame(14).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_NUM2 )
			joystick.getFrame(15).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_NUM4 )
			joystick.getFrame(16).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_NUM6 )
			joystick.getFrame(17).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else if( keyPoint==KEY_NUM8 )
			joystick.getFrame(18).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
		else
			joystick.getFrame(0).paintFrame(g,
					AndroidSystem.SCREEN_WIDTH >>1, AndroidSystem.SCREEN_HEIGHT>>1);
	}
	
	/**
	 * Draws the game bitmap and then, if enabled, the joystick on top.
	 */
	public void paint(Graphics g) {

		// A filter that clears no flags and sets anti-aliasing and bitmap filtering turns both on
		// for every draw, so the scaled game bitmap is smoothed.
		g.canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		if (AndroidSystem.landScape) {
			// Shifts by the offsets and scales the game rectangle into the screen rectangle, then
			// shifts back so the joystick is drawn in unshifted coordinates.
			g.canvas.translate( system.offx, system.offy );
			g.canvas.drawBitmap( system.buff.bitmap, system.game, system.screen, g.fillPaint);
			g.canvas.translate( -system.offx, -system.offy);
		} else{
			g.canvas.translate( system.offx, system.offy );
			g.canvas.drawBitmap( system.buff.bitmap, system.game, system.screen, g.fillPaint);
			g.canvas.translate( -system.offx, -system.offy);
		}

		if (AndroidSystem.showJoyStick) {
			paintJoyStick(g);
		}
	}

	/**
	 * Every touch reaches AndroidSystem first. Returning true keeps the later move and up events
	 * of the gesture coming to this view.
	 */
	public boolean onTouchEvent(MotionEvent rawEvent) {

		system.checkPointEvent(rawEvent);

		if (AndroidSystem.showJoyStick) {
			onJoyStickTouchEvent(rawEvent);
		}

		return true;
	}

	/**
	 * Only the first pointer's position is used, and moves are ignored. Sliding onto another
	 * button therefore changes nothing until the finger lifts and presses again.
	 */
	public void onJoyStickTouchEvent(MotionEvent rawEvent) {
		final int pointX = (int) rawEvent.getX();
		final int pointY = (int) rawEvent.getY();
		WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			checkJoyStickPointerEvent(true, 0, pointX, pointY);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			checkJoyStickPointerEvent(false, 0, pointX, pointY);
			break;
		}
	}

	/**
	 * On a press, scans areas 0 through length-2 for the first that contains the point, and maps
	 * its index through reflectOrder. If that key differs from keyPoint, it releases the old key
	 * and presses the new one; when no key was held, the release is sent for 0. On a release, it
	 * releases the held key, resets keyPoint to 0 and tests area 18.
	 */
	private void checkJoyStickPointerEvent(boolean press, int index,
			int pointX, int pointY) {

		if (AndroidSystem.showJoyStick) {
			if (press) {
				int pressPt = 0;
				for (int i = 0; i < collisions.length - 1; i++) {
					Rectangle rect = new Rectangle(collisions[i].x,
							collisions[i].y, collisions[i].width,
							collisions[i].height);

					if (rect.inside(pointX, pointY)) {
						pressPt = reflectOrder[i];
						break;
					}
				}

				// pressPt stays 0 when no area was hit, because no code in reflectOrder is 0; such
				// a press leaves the held key unchanged.
				if (pressPt != 0) {
					if( keyPoint!=pressPt ){
						Display.getCurrentDisplayAccess().keyReleased(keyPoint);
						keyPoint = pressPt;
						Display.getCurrentDisplayAccess().keyPressed(
								pressPt);
					}
				}
			} else {
				Display.getCurrentDisplayAccess().keyReleased(
						keyPoint);
				keyPoint = 0;

				// Area 18 is tested on every release, wherever the press began. With 19 areas, it
				// is the one the press scan leaves out.
				Rectangle rect = new Rectangle(collisions[18].x,
						collisions[18].y, collisions[18].width,
						collisions[18].height);
				
				// Releasing over that area opens the vendor link.
				if (rect.inside(pointX, pointY)) {
					
					Uri uri = Uri.parse(vendor);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					MiraTixActivity.getInstance().startActivity(it);
				}
			}
		}
	}
}
